package vn.elmemex.app

/** Tổng một tuần: số việc kế hoạch, số việc xong và %PPC (có thể null). */
data class PpcTuanTk(val nhan: String, val tu: String?, val keHoach: Int, val xong: Int, val ppc: Double?)
