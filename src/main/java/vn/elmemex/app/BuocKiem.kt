package vn.elmemex.app

/**
 * Một bước kiểm tra.
 *
 * [phanSo]/[phanTong] là tiến độ của bước, nếu có.
 */
data class BuocKiem(
    val stt: Int,
    val ten: String,
    val tt: TramTT,
    val phanSo: Int? = null,
    val phanTong: Int? = null
) {
    /**
     * Needs a positive total and a count; chuPhan clamps, so 20 of 16 shows 16/16.
     */
    val coPhan: Boolean get() = (phanTong ?: 0) > 0 && phanSo != null
    /** "5/16" — hoặc "" khi chưa có phần. */
    val chuPhan: String get() = if (coPhan) "${phanSo!!.coerceIn(0, phanTong!!)}/$phanTong" else ""
}
