package vn.elmemex.app

/**
 * Kết quả phân loại một mã kết nối. Chuỗi không phải mã kết nối thì trả về
 * [KhongPhai] để người gọi báo lỗi riêng.
 */
sealed class LoaiMaKetNoi {
    /** Mã dành cho máy tính, kèm [trangDuyet] là trang cần duyệt. */
    data class MaMayTinh(val ma: String, val trangDuyet: String) : LoaiMaKetNoi()
    /** Mã dùng trong app; [goTay] cho biết mã có được gõ tay hay không. */
    data class MaApp(val ma: String, val goTay: Boolean) : LoaiMaKetNoi()
    /** Không phải mã kết nối hợp lệ. */
    object KhongPhai : LoaiMaKetNoi()
}
