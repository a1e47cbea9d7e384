package vn.elmemex.app

/** Các chỉ số của một tuần. */
data class ThongKeTuan(
    val tong: Int,
    val xong: Int,
    val dangLam: Int,
    val chuaLam: Int,
    val quaHan: Int,
    val daChuyen: Int = 0,
    val huy: Int = 0,
)
