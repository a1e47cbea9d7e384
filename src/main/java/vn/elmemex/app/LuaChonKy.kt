package vn.elmemex.app

/**
 * Một lựa chọn số kỳ kèm giá.
 */
data class LuaChonKy(
    val soKy: Int,
    val nhan: String,
    /** Giá chốt. */
    val soTien: Long?,
    /** Giá gốc khi có giảm. */
    val giaGoc: Long?,
    val giamPt: Int,
    val tietKiem: Long,
    /** true khi giá lấy theo biểu giá. */
    val theoBieuGia: Boolean,
) {
    /**
     * True only with a positive percent and both prices, original above final (e.g. 100 > 90).
     */
    val coGiam: Boolean get() = giamPt > 0 && soTien != null && giaGoc != null && giaGoc > soTien
}
