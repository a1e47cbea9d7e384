package vn.elmemex.app

import org.json.JSONObject

/** Trạng thái tiến trình đọc từ JSON, cùng các nhãn ngắn để hiện. */
data class TienTrinh(
    val trangThai: String,
    val nhan: String,
    /** Tên nơi/người đang giữ; dùng trong nhãn "Chờ … duyệt". */
    val dangO: String,
    val luc: String,
    val yKien: String,
    val duThao: String,
    val docIdDuThao: String?,
    val thaoTacCuoi: String,
    val nguoiCuoi: String,
) {
    companion object {
        const val DA_TRINH = "da_trinh"
        const val BI_TRA_LAI = "bi_tra_lai"
        const val CHO_XU_LY = "cho_xu_ly"

        fun tuJson(o: JSONObject?): TienTrinh? {
            if (o == null) return null
            // luc, yKien, the last-action fields and docIdDuThao alone never keep the result;
            // docIdDuThao is also left untrimmed.
            val kq = TienTrinh(
                o.chuoi("trang_thai").trim(),
                o.chuoi("nhan").trim(),
                o.chuoi("dang_o").trim(),
                o.chuoi("luc").trim(),
                o.chuoi("y_kien").trim(),
                o.chuoi("du_thao").trim(),
                o.chuoiHoacNull("doc_id_du_thao"),
                o.chuoi("thao_tac_cuoi").trim(),
                o.chuoi("nguoi_cuoi").trim(),
            )
            // Chỉ bỏ khi mọi trường chính đều trống.
            return if (kq.trangThai.isNotBlank() || kq.nhan.isNotBlank() ||
                kq.dangO.isNotBlank() || kq.duThao.isNotBlank()
            ) kq else null
        }

        /**
         * Lấy đoạn đầu của tên (trước dấu câu hoặc xuống dòng); nếu còn dài quá 3 từ hoặc
         * 20 ký tự thì chỉ giữ 2 từ cuối.
         */
        fun rutGonTen(s: String): String {
            // A name that starts with punctuation gives an empty first segment, so the result is
            // empty.
            val doanDau = s.split('.', ',', ';', '(', '\n').firstOrNull()?.trim() ?: ""
            val cacTu = Regex("\\s+").split(doanDau).filter { it.isNotBlank() }
            // Example: "Phong Ke Hoach Tai Chinh, Ha Noi" cuts to five words, so only "Tai Chinh"
            // is kept.
            return if (cacTu.size > 3 || doanDau.length > 20) cacTu.takeLast(2).joinToString(" ") else doanDau
        }
    }

    val biTraLai get() = trangThai == BI_TRA_LAI
    val choDuyet get() = trangThai == DA_TRINH

    /** Mức tiến độ (0..100) suy ra từ trạng thái. */
    val tienDoSan: Int
        get() = when (trangThai) {
            BI_TRA_LAI -> 60
            CHO_XU_LY -> 50
            DA_TRINH -> 80
            else -> 0
        }

    /** Nhãn ngắn theo trạng thái, kèm một số bậc; null khi không có gì để hiện. */
    fun nhanNgan(): Pair<String, Int>? = when {
        // Order decides: the three known states are checked before the dangO fallback.
        biTraLai -> "↩ Bị trả lại" to 2
        trangThai == CHO_XU_LY -> "✎ Chờ bạn" to 3
        choDuyet -> {
            val n = rutGonTen(dangO).takeIf { it.isNotBlank() }
            val nhan = if (n != null) "⏳ Chờ $n duyệt" else "⏳ Chờ duyệt"
            nhan to 1
        }
        // Reached only for other states with a nonblank dangO.
        dangO.isNotBlank() -> "⏳ ${rutGonTen(dangO)}" to 1
        else -> null
    }

    /**
     * Các phiên bản của nhãn ngắn, từ đầy đủ tới gọn nhất: khi chờ duyệt thì thêm bản chỉ
     * giữ từ cuối của tên, rồi bản không có tên.
     */
    fun nhanTuDuToiGon(): List<String> {
        val (gon, _) = nhanNgan() ?: return emptyList()
        if (!choDuyet) return listOf(gon)
        val tenGon = Regex("\\s+").split(rutGonTen(dangO))
            .lastOrNull { it.isNotBlank() }
            ?.let { "⏳ Chờ $it duyệt" }
        // distinct drops repeats: a one-word name makes tenGon equal gon, and a blank name makes
        // gon the generic label.
        return listOfNotNull(gon, tenGon, "⏳ Chờ duyệt").distinct()
    }
}
