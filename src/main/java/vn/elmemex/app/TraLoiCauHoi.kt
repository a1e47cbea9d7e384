package vn.elmemex.app

/** Kết quả đọc trả lời dạng câu hỏi. */
data class TraLoiCauHoi(
    val loai: String,
    val hanMoi: String? = null,
    val noiDung: String? = null,
    val viec: String? = null,
    val boNho: Boolean = false,
    val tt: String? = null,
)
