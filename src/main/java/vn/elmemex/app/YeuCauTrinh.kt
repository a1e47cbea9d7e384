package vn.elmemex.app

import org.json.JSONObject

/**
 * Yêu cầu trình: bước, người và ý kiến trình kèm theo.
 */
data class YeuCauTrinh(
    val buoc: String,
    val nguoi: String,
    val yKienTrinh: String = "",
) {
    /**
     * Trims buoc and nguoi and always sends them, even when empty; only the ý kiến key is
     * optional.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("buoc", buoc.trim())
            .put("nguoi", nguoi.trim())
        // ý kiến trình chỉ gửi khi có nội dung, cắt còn tối đa 2000 ký tự
        yKienTrinh.trim().takeIf { it.isNotBlank() }?.let { o.put("y_kien_trinh", it.take(QuyTacTrinh.Y_KIEN_TOI_DA)) }
        return o
    }
}
