package vn.elmemex.app

/** Kiểu lặp theo chu kỳ: không lặp, theo tuần, theo tháng. */
enum class KieuLap { KHONG, TUAN, THANG }
