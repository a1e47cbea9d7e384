package vn.elmemex.app

/** Gói thay đổi tiến độ. */
data class ThayDoiTienDo(
    val tt: String?,
    val tienDo: Int?,
    val noiDung: String?
) {
    /**
     * True only when no field is set. An empty string still counts as set.
     */
    val trong get() = tt == null && tienDo == null && noiDung == null
}
