/*
 * Builds one attachment entry from a parsed JSON item, either an object or a bare name string, and
 * classifies it as PDF, Word or image by type or name suffix, ignoring case.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Một tệp đính kèm. */
data class TepLenh(
    val stt: Int,
    val ten: String,
    val loai: String,
    val kichThuoc: Long,
) {
    val laPdf get() = loai.contains("pdf", true) || ten.endsWith(".pdf", true)

    val laWord get() = loai.contains("wordprocessing", true) || loai.contains("msword", true)
        || ten.endsWith(".docx", true) || ten.endsWith(".doc", true)

    val laAnh get() = loai.startsWith("image/", true)
        || listOf(".png", ".jpg", ".jpeg", ".webp").any { ten.endsWith(it, true) }

    companion object {
        fun tuJson(x: Any?, viTri: Int): TepLenh? {
            if (x is JSONObject) {
                // A missing stt falls back to the 1-based position, so viTri 2 gives 3.
                val stt = x.soNguyenHoacNull("stt") ?: (viTri + 1)
                val ten = x.chuoi("ten").trim()
                val loai = x.chuoi("loai").trim()
                // An explicit null gives 0, and negative sizes are clamped to 0.
                val kich = if (x.isNull("kich_thuoc")) 0L else x.optLong("kich_thuoc", 0L).coerceAtLeast(0L)
                return TepLenh(stt, ten, loai, kich)
            }
            // A non-blank string becomes the trimmed name with empty type and zero size; any other
            // input yields null.
            if (x is String && x.isNotBlank()) return TepLenh(viTri + 1, x.trim(), "", 0L)
            return null
        }
    }
}
