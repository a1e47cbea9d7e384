package vn.elmemex.app

/** Số liệu thống kê của một nhóm. */
data class NhomTk(
    val nhom: String,
    val ten: String,
    val tong: Int,
    val xong: Int,
    val mo: Int,
    val quaHan: Int,
    val tichLuy: Double?
)
