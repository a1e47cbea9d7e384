package vn.elmemex.app

import org.json.JSONObject

/** 1 văn bản từ kết quả tra cứu. */
data class VbTraCuu(
    val so: String,
    val trichYeu: String,
    val coQuan: String,
    val ngay: String,
    val trangThai: String,
    val docId: String?
) {
    /**
     * A blank or whitespace-only primary key falls back to its alternates in order, and the chosen
     * value is then trimmed. docId is left untrimmed and may be null.
     */
    companion object {
        /**
         * Đọc 1 văn bản từ JSON; khi khoá chính rỗng/trắng thì thử khoá thay thế theo thứ tự.
         */
        fun tuJson(o: JSONObject): VbTraCuu = VbTraCuu(
            so = chuoi(o, "so").trim(),
            trichYeu = chuoi(o, "trich_yeu").ifBlank { chuoi(o, "ty") }.trim(),
            coQuan = chuoi(o, "noi_gui").ifBlank { chuoi(o, "co_quan") }.trim(),
            ngay = chuoi(o, "ngay").ifBlank { chuoi(o, "ngay_den") }.ifBlank { chuoi(o, "ngay_vb") }.trim(),
            trangThai = chuoi(o, "trang_thai").trim(),
            docId = chuoiHoacNull(o, "doc_id")
        )
    }
}
