package vn.elmemex.app

// Kết quả một lượt hỏi Thuki.
sealed class KetQuaHoi {
    // Thuki đã hoàn thành, trả lời.
    data class Xong(val tl: TraLoiHoi) : KetQuaHoi()

    // [quenCuocHoi]: hội thoại cần bỏ.
    data class Loi(
        val thongDiep: String,
        val chuaGui: Boolean,
        val hoiThoaiId: String? = null,
        val quenCuocHoi: Boolean = false,
    ) : KetQuaHoi()

    // Gửi không tới được máy tính Thuki.
    data class NgoaiTuyen(val hoiThoaiId: String?) : KetQuaHoi()
}
