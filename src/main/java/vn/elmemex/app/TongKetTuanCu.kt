package vn.elmemex.app

/** Tổng kết tuần: việc xong, đang làm, chưa xong, phát sinh và PPC. */
data class TongKetTuanCu(
    val xong: List<TkXong>,
    val dangLam: List<TkDangLam>,
    val chuaXong: List<TkChuaXong>,
    val phatSinh: List<TkPhatSinh>,
    val ppc: TkPpc,
)
