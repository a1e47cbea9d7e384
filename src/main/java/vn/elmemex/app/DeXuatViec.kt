package vn.elmemex.app

import java.time.LocalDate

/** Một dòng đề xuất việc. */
data class DeXuatViec(
    val ten: String,
    val tenDoc: String,
    val nhom: String,      // N1–N7
    val loai: String,      // Lớn | Nhỏ
    val heTuan: String,    // Năm học | Hành chính
    val vaiTro: String,    // Chủ trì | Phối hợp
    val dauMoi: String,    // đầu mối đơn vị (có thể trống)
    val phoiHop: String,   // có thể trống
    val han: String?,      // ISO yyyy-MM-dd hoặc null
    val viecCon: List<String>,
    val lyDo: String
) {
    companion object {
        const val TOI_DA_VIEC_CON = 6
        val NHOM: LinkedHashMap<String, String> = linkedMapOf(
            "N1" to "Kế hoạch, hướng dẫn, văn bản KHCN–ĐMST–CĐS, dự toán",
            "N2" to "NQ 57 và Ban Chỉ đạo tỉnh",
            "N3" to "CSDL ngành, dữ liệu, kết nối – chia sẻ",
            "N4" to "An toàn thông tin, an ninh mạng",
            "N5" to "Phối hợp Đề án 06, học bạ số, định danh",
            "N6" to "Bồi dưỡng, truyền thông, phong trào CĐS",
            "N7" to "Nhiệm vụ khác"
        )
        val LOAI = listOf("Lớn", "Nhỏ")
        val HE_TUAN = listOf("Năm học", "Hành chính")
        val VAI_TRO = listOf("Chủ trì", "Phối hợp")

        private fun boDau(s: String): String = PhanTichLenh.boDau(s).trim()

        /** Chấp nhận "N1" / "N1." / "N1 …" → "N#". Không nhận ra → N7. */
        fun chuanNhom(s: String?): String {
            // The lookahead rejects a second digit ("N12") and [1-7] rejects "N8", so both fall back
            // to N7, while "n3. …" is uppercased first and yields "N3".
            val m = Regex("^N([1-7])(?![0-9])").find((s ?: "").trim().uppercase())
            return if (m != null) "N${m.groupValues[1]}" else "N7"
        }

        fun chuanLoai(s: String?): String {
            val b = boDau(s ?: "")
            // Both sides pass through boDau before comparing; no match gives "Nhỏ".
            return LOAI.firstOrNull { boDau(it) == b } ?: "Nhỏ"
        }

        fun chuanHeTuan(s: String?): String {
            val b = boDau(s ?: "")
            return HE_TUAN.firstOrNull { boDau(it) == b } ?: "Hành chính"
        }

        fun chuanVaiTro(s: String?): String {
            val b = boDau(s ?: "")
            return VAI_TRO.firstOrNull { boDau(it) == b } ?: "Chủ trì"
        }

        /** Chỉ chấp nhận "yyyy-MM-dd". Không hợp lệ → null. */
        fun chuanHan(s: String?): String? {
            val t = s?.trim() ?: return null
            // The regex checks only the shape; LocalDate.parse then turns an impossible day, such
            // as month 13, into null.
            if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(t)) return null
            return try { LocalDate.parse(t).toString() } catch (_: Exception) { null }
        }

        fun chuanHoa(d: DeXuatViec): DeXuatViec {
            // ten falls back to tenDoc, then tenDoc falls back to the resulting ten; if both are
            // blank, both stay blank.
            val ten = d.ten.trim().ifBlank { d.tenDoc.trim() }
            val tenDoc = d.tenDoc.trim().ifBlank { ten }
            return d.copy(
                ten = ten,
                tenDoc = tenDoc,
                nhom = chuanNhom(d.nhom),
                loai = chuanLoai(d.loai),
                heTuan = chuanHeTuan(d.heTuan),
                vaiTro = chuanVaiTro(d.vaiTro),
                dauMoi = d.dauMoi.trim(),
                phoiHop = d.phoiHop.trim(),
                han = chuanHan(d.han),
                viecCon = d.viecCon.map { it.trim() }.filter { it.isNotBlank() }.take(TOI_DA_VIEC_CON),
                lyDo = d.lyDo.trim()
            )
        }
    }
}
