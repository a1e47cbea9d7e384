package vn.elmemex.app

/** Một nhóm việc: mã, tên và danh sách việc. */
data class NhomViec(
    val ma: String,
    val ten: String,
    val viec: List<Viec>,
)
