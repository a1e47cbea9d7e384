package vn.elmemex.app

import java.time.LocalDate

/**
 * Một **yêu cầu quét** văn bản trong một khoảng thời gian.
 *
 * @property cheDo chế độ chạy.
 * @property tu từ ngày (có thể bỏ trống).
 * @property den đến ngày (có thể bỏ trống).
 * @property loai loại văn bản được quét.
 * @property quetLai quét lại kể cả văn bản đã có.
 * @property maViec mã việc gắn với yêu cầu này.
 */
data class YeuCauQuet(
    val cheDo: String,
    val tu: LocalDate? = null,
    val den: LocalDate? = null,
    val loai: List<String> = listOf("cho_xu_ly"),
    val quetLai: Boolean = false,
    val maViec: String? = null,
)
