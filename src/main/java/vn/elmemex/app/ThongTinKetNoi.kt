package vn.elmemex.app

/** Thông tin kết nối của người dùng. */
data class ThongTinKetNoi(
    val hoTen: String,
    val donVi: String,
    val tenDangNhap: String,
    val vaiTro: String,
)
