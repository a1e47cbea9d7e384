package vn.elmemex.app

import org.json.JSONObject

/**
 * Một tệp đính kèm: số thứ tự, tên, loại, kích thước, liên kết và mã Drive.
 * Đọc từ JSON qua [tuJson].
 */
data class TepVb(
    val stt: Int,
    val ten: String,
    val loai: String,
    val kichThuoc: Long,
    val lienKet: String = "",
    val driveId: String = "",
) {
    /**
     * Either the type or a .pdf name suffix is enough.
     */
    val laPdf: Boolean
        get() = loai.contains("pdf", ignoreCase = true)
            || ten.endsWith(".pdf", ignoreCase = true)

    // Liên kết có phải URL Drive/Docs không.
    val laDrive: Boolean
        get() = lienKet.matches(MAU_DRIVE)

    companion object {
        // Chỉ nhận URL thật sự của Drive/Docs.
        private val MAU_DRIVE = Regex("^https://(drive|docs)\\.google\\.com/\\S*$")

        // Returns null only when soNguyenHoacNull finds no stt.
        fun tuJson(o: JSONObject): TepVb? {
            val stt = o.soNguyenHoacNull("stt") ?: return null
            // lien_ket is trimmed because MAU_DRIVE must match the whole string; a null kich_thuoc
            // becomes 0.
            return TepVb(
                stt = stt,
                ten = o.chuoi("ten"),
                loai = o.chuoi("loai"),
                kichThuoc = if (o.isNull("kich_thuoc")) 0L else o.optLong("kich_thuoc", 0L),
                lienKet = o.chuoi("lien_ket").trim(),
                driveId = o.chuoi("drive_id").trim(),
            )
        }
    }
}
