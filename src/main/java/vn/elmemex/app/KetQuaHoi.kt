package vn.elmemex.app

// Kết quả một lượt hỏi Thuki.
sealed class KetQuaHoi {
    // Thuki đã hoàn thành, trả lời.
    data class Xong(val tl: TraLoiHoi) : KetQuaHoi()

    // [boHoiThoai]: hội thoại cần bỏ.
    data class Loi(
        val thongDiep: String,
        val guiLaiCungMa: Boolean,
        val hoiThoaiId: String? = null,
        val boHoiThoai: Boolean = false,
    ) : KetQuaHoi()

    // Gửi không tới được máy tính Thuki.
    data class NgoaiTuyen(val hoiThoaiId: String?) : KetQuaHoi()
}
