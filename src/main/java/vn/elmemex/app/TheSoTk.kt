package vn.elmemex.app

/** Dữ liệu của một "thẻ số" thống kê. */
data class TheSoTk(
    val nhan: String,
    val giaTri: String,
    val phu: String,
    val muiTen: String,
    val tot: Boolean?
)
