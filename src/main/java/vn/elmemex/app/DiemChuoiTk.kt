package vn.elmemex.app

/**
 * Một điểm của chuỗi thống kê: nhãn, khoảng [tu]–[den], số vào/ra và các số đo kèm theo.
 *
 * - [tuongLai]: điểm thuộc ngày CHƯA tới.
 */
data class DiemChuoiTk(
    val nhan: String,
    val tu: String?,
    val den: String?,
    val vao: Int,
    val ra: Int,
    val moCuoi: Int?,
    val quaHan: Int?,
    val ppc: Double?,
    val tuongLai: Boolean,
)
