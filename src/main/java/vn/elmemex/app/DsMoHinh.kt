package vn.elmemex.app

/** [dangDung] = [cuaToi] nếu có trong danh sách, không thì rỗng. */
data class DsMoHinh(val ds: List<MoHinh>, val cuaToi: String, val macDinhQuanTri: String) {
    /**
     * Recomputed on every read, and always empty when ds is empty; macDinhQuanTri is never used as
     * a fallback.
     */
    val dangDung: String get() = if (ds.any { it.id == cuaToi }) cuaToi else ""
}
