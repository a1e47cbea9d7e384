package vn.elmemex.app

import java.time.LocalDate

/** Một ngày trong dải tuần. */
data class NgayTuan(
    val ngay: LocalDate,
    val tong: Int,          // tổng số việc trong ngày
    val xong: Int,          // đã hoàn thành
    val quaHan: Int,        // đã quá hạn
)
