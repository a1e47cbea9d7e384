package vn.elmemex.app

/**
 * Một tuần: khoảng ngày [tu]–[den], các số tuần (có thể null) và nhãn hiển thị.
 */
data class TuanGy(val tu: String, val den: String, val soTuanHc: Int?, val namHc: Int?, val soTuanNh: Int?, val nhan: String)
