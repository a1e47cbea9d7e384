package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nội dung từ bước Trình: bước + người nhận + ý kiến kèm ảnh + kết quả.
 */
data class ThongTinTrinh(
    val buoc: String,
    val tenBuoc: String,
    val nguoi: String,
    val yKienTrinh: String,
    val docIdVbDi: String,
    val buocDaLam: List<String>,
    val anh: List<AnhTrinh>,
    /** Lúc có kết quả ở bước trình (nếu có). */
    val luc: String?,
    /** Lý do trả lại; rỗng nếu không có. */
    val thuLai: String = "",
    /** Cờ "chua_ro" từ dữ liệu trình. */
    val chuaRo: Boolean = false,
) {
    companion object {
        /** Số → chuỗi số, chuỗi → chuỗi đã trim, còn lại "". */
        private fun idChuoi(o: JSONObject, k: String): String {
            // Missing keys and JSON null both give "". A fractional number is truncated, so 12.9
            // becomes "12".
            val v: Any? = if (o.isNull(k)) null else o.opt(k)
            return when (v) {
                is Number -> v.toLong().toString()
                is String -> v.trim()
                else -> ""
            }
        }

        /**
         * A null array gives an empty list. Non-string and blank entries are dropped.
         */
        private fun dsChuoi(a: JSONArray?): List<String> =
            (0 until (a?.length() ?: 0)).mapNotNull { i ->
                (a?.opt(i) as? String)?.trim()?.takeIf { it.isNotBlank() }
            }

        /** Một ảnh là JSONObject hoặc chuỗi. Trả null nếu không có thông tin ảnh. */
        private fun anh(x: Any?, viTri: Int): AnhTrinh? = when (x) {
            is JSONObject -> {
                val duongDan = chuoi(x, "url").ifBlank { chuoi(x, "duong_dan") }
                    .trim().ifBlank { null }
                val ten = chuoi(x, "ten").trim()
                // An object with only "stt" is still kept as an image. Without a numeric "stt",
                // numbering is 1-based by position.
                if (duongDan != null || ten.isNotBlank() || !x.isNull("stt"))
                    AnhTrinh(
                        stt = soNguyenHoacNull(x, "stt") ?: (viTri + 1),
                        ten = ten,
                        loai = chuoi(x, "loai").trim(),
                        url = duongDan,
                    ) else null
            }
            is String -> x.trim().ifBlank { null }?.let { s ->
                // Chuỗi không phải đường dẫn → coi như tên ảnh; đường dẫn thì rút tên từ đuôi.
                if (s.startsWith("/"))
                    // "/a/b.png" gives the name "b.png", with the full string as the path.
                    AnhTrinh(viTri + 1, s.substringAfterLast('/'), "", s)
                else AnhTrinh(viTri + 1, s, "", null)
            }
            else -> null
        }

        fun tuLenh(o: JSONObject, tep: List<TepLenh>): ThongTinTrinh? {
            // Without "trinh", the fallbacks to top-level keys still apply.
            val trinh = o.optJSONObject("trinh") ?: JSONObject()
            val buocObj = trinh.optJSONObject("buoc")
            // If "buoc" is an object, its "ma" is used even when blank. The flat keys are read
            // only when that object is absent.
            val buoc = buocObj?.let { chuoi(it, "ma") }?.trim()
                ?: chuoi(trinh, "buoc").ifBlank { chuoi(trinh, "ma_buoc") }.ifBlank { chuoi(o, "buoc_trinh") }
                    .trim()
            // Unlike the step code, a blank "ten" in the object falls back to the flat keys.
            val tenBuoc = buocObj?.let { chuoi(it, "ten") }?.trim()?.ifBlank { null }
                ?: chuoi(trinh, "ten_buoc").ifBlank { chuoi(trinh, "buoc_ten") }
                    .ifBlank { chuoi(o, "ten_buoc_trinh") }.trim()
            val nguoi = chuoi(trinh, "nguoi").ifBlank { chuoi(trinh, "nguoi_nhan") }
                .ifBlank { chuoi(o, "nguoi_nhan_trinh") }.trim()
            val yKienTrinh = chuoi(trinh, "y_kien_trinh").ifBlank { chuoi(trinh, "y_kien") }
                .ifBlank { chuoi(o, "y_kien_trinh") }.trim()
            val docIdVbDi = idChuoi(trinh, "doc_id_vb_di").ifBlank { idChuoi(o, "doc_id_vb_di") }
            val buocDaLam = dsChuoi(trinh.optJSONArray("buoc_da_lam") ?: o.optJSONArray("buoc_da_lam"))

            val anhArr = trinh.optJSONArray("anh") ?: o.optJSONArray("anh_trinh")
            val anhTuLenh = (0 until (anhArr?.length() ?: 0)).mapNotNull { i ->
                anh(anhArr?.opt(i), i)
            }
            // Images from files carry no path. Because the key includes tuTep, a file image and a
            // command image with the same stt are both kept. Within one source the first
            // occurrence wins.
            val anhTuTep = tep.filter { it.laAnh }
                .map { AnhTrinh(it.stt, it.ten, it.loai, null, true) }
            // Gộp ảnh từ lệnh và từ tệp, bỏ trùng theo (tuTep, stt).
            val anhTatCa = (anhTuLenh + anhTuTep)
                .distinctBy { it.tuTep to it.stt }
            // "ket_qua_luc" takes precedence over "luc".
            val luc = chuoiHoacNull(trinh, "ket_qua_luc")?.trim()
                ?: chuoiHoacNull(trinh, "luc")?.trim()
            val thuLai = chuoi(trinh, "thu_lai").trim()
            val chuaRo = trinh.optBoolean("chua_ro", false)

            // Không có dấu hiệu nào của bước trình thì không tạo thông tin.
            if (buoc.isBlank() && nguoi.isBlank() && docIdVbDi.isBlank() && buocDaLam.isEmpty()
                && anhTatCa.isEmpty() && thuLai.isBlank() && !chuaRo
                && chuoi(o, "giai_doan") != "trinh" && !o.optBoolean("loi_trinh", false)
            ) return null
            return ThongTinTrinh(buoc, tenBuoc, nguoi, yKienTrinh, docIdVbDi, buocDaLam, anhTatCa, luc, thuLai, chuaRo)
        }
    }
}
