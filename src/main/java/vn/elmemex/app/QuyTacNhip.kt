package vn.elmemex.app

/**
 * Khoảng nghỉ thêm giữa các lượt chạy, theo trạng thái màn hình và chế độ tiết kiệm pin.
 * Thuần hàm, không phụ thuộc Android, không gọi mạng.
 */
object QuyTacNhip {

    /** Màn tắt: nghỉ thêm 30s, với kênh 60s. */
    const val MAN_TAT_MS = 30_000L
    const val MAN_TAT_KENH_MS = 60_000L

    /** Tiết kiệm pin: nghỉ thêm 300s, với kênh 600s. */
    const val TIET_KIEM_MS = 300_000L
    const val TIET_KIEM_KENH_MS = 600_000L

    /**
     * Khoảng nghỉ thêm mỗi lượt. [manSang] thì LUÔN 0, bất kể [tietKiemPin] và [kenh].
     */
    fun nghiThem(manSang: Boolean, tietKiemPin: Boolean, kenh: Boolean): Long = when {
        // The screen-on branch must stay first so it wins. Power saving outranks screen off.
        manSang -> 0L
        tietKiemPin -> if (kenh) TIET_KIEM_KENH_MS else TIET_KIEM_MS
        kenh -> MAN_TAT_KENH_MS
        else -> MAN_TAT_MS
    }
}
