package vn.elmemex.app

/**
 * Nguồn sự thật duy nhất về trạng thái việc.
 */
object TrangThai {

    const val CHUA_LAM = "Chưa làm"
    const val DANG_LAM = "Đang làm"
    const val QUA_HAN = "Quá hạn"
    const val XONG = "Xong"
    const val HUY = "Hủy"
    const val CAN_XAC_NHAN = "Cần xác nhận"
    const val CHUYEN = "Chuyển tuần sau"

    /** Việc đã khép: xong, hủy hoặc chuyển tuần sau. */
    fun daKhep(tt: String) = tt == XONG || tt == HUY || tt == CHUYEN

    /** Chuẩn hóa nhãn trạng thái: nhãn trống hoặc "Quá hạn" không có hạn được suy lại theo tiến độ. */
    fun chuanHoa(tt: String, han: String?, tienDo: Int): String = when {
        tt.isBlank() -> CHUA_LAM
        // Every non-blank label except overdue passes through unchanged, even an unknown one.
        tt != QUA_HAN -> tt
        !han.isNullOrBlank() -> tt
        // An overdue label without a due date becomes in progress when progress is above zero.
        tienDo > 0 -> DANG_LAM
        else -> CHUA_LAM
    }
}
