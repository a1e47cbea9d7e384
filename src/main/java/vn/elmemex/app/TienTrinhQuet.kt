package vn.elmemex.app

/**
 * Tiến trình một lượt quét, kèm kết quả VB đi / VB đến nếu có.
 */
data class TienTrinhQuet(
    val idQuet: String,
    val trangThai: String,
    val buoc: String,
    val ketQua: KetQuaQuetMoi?,
    val buocSo: Int? = null,
    val buocTong: Int? = null,
    val phanSo: Int? = null,
    val phanTong: Int? = null,
    val cheDo: String = "",
    val maViec: String? = null,
    val ketQuaVbDi: KetQuaVbDi? = null,
    val phienBan: Long? = null,
    val tramTrucTuyen: Boolean? = null,
    val ketQuaVbDen: KetQuaVbDen? = null,
    val capNhatLuc: String? = null,
) {
    /** Lượt quét đã kết thúc — xong hoặc lỗi. */
    val xong: Boolean get() = trangThai == "xong" || trangThai == "loi"
}
