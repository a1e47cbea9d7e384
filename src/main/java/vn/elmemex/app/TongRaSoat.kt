package vn.elmemex.app

/**
 * Tổng số mục trong các ô Rà soát:
 * - [mo]        còn mở
 * - [quaHan]    quá hạn
 * - [denHan]    đến hạn
 * - [canXacNhan] cần xác nhận
 * - [khongHan]  không hạn
 * - [trungVb]   trùng VB, [donTuan] đơn tuần, [kyCu] kỳ cũ, [vbChoXep] VB chờ xếp.
 */
data class TongRaSoat(
    val mo: Int = 0,
    val quaHan: Int = 0,
    val denHan: Int = 0,
    val canXacNhan: Int = 0,
    val khongHan: Int = 0,
    val trungVb: Int = 0,
    val donTuan: Int = 0,
    val kyCu: Int = 0,
    val vbChoXep: Int = 0,
)
