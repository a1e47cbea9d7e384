package vn.elmemex.app

/** Một văn bản đến chưa được gán việc. */
data class VbChuaGanViec(
    val so: String,
    val docId: String?,
    val ty: String,
    val noiGui: String,
    val ngayDen: String?,
    val han: String?
)
