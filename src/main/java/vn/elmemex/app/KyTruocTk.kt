package vn.elmemex.app

/**
 * Kỳ trước: nhãn kỳ cùng tổng, tỉ lệ và chỉ số thời gian.
 *
 * Tổng/tỉ lệ/thời gian null → chưa có dữ liệu.
 */
data class KyTruocTk(
    val nhan: String,
    val tong: TongTk?,
    val tyLe: TyLeTk?,
    val thoiGian: ThoiGianTk?,
)
