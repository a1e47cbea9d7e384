package vn.elmemex.app

// Kết quả một nhịp duyệt máy tính.
sealed class KetQuaDuyetMayTinh {
    // Đã đồng ý cho máy tính.
    data class DaDongY(
        val tenMay: String,
        val tenLoai: String,
        val thongDiep: String,
    ) : KetQuaDuyetMayTinh()

    /**
     * Refused for the computer; unlike DaDongY it carries only tenMay, without tenLoai or
     * thongDiep.
     */
    data class DaTuChoi(val tenMay: String) : KetQuaDuyetMayTinh()

    // Lỗi kèm nội dung và mã lỗi.
    data class Loi(
        val chu: String,
        val maLoi: String,
        val xong: Boolean,
    ) : KetQuaDuyetMayTinh()

    // Chuyển sang bản web, kèm lý do.
    data class SangWeb(val lyDo: String) : KetQuaDuyetMayTinh()
}
