package vn.elmemex.app

/** Các chỉ số thống kê tổng hợp về việc. */
data class TongTk(
    val viec: Int, val xong: Int, val xongDungHan: Int, val xongTre: Int,
    val dangMo: Int, val quaHan: Int, val chuyenTuan: Int, val huy: Int, val moi: Int,
)
