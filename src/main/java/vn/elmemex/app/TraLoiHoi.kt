package vn.elmemex.app

import org.json.JSONObject

/** Kết quả hỏi ngữ cảnh. */
data class TraLoiHoi(
    val traLoi: String,
    val hoiThoaiId: String?,             // nối tiếp hội thoại
    val phamVi: PhamViHoi?,
    val trichDan: List<TrichDanHoi>,
    val hanhDong: List<HanhDongGoiY>,
    val model: String,
    val trung: Boolean,
) {
    companion object {
        fun tuJson(o: JSONObject): TraLoiHoi {
            // Gợi ý: ưu tiên `hanh_dong_goi_y`; nếu trống thì suy từ `de_xuat`
            // (bỏ trùng, tối đa 4).
            val y = HanhDongGoiY.dsTuJson(o.optJSONArray("hanh_dong_goi_y"))
            // The fallback runs only when hanh_dong_goi_y yields no actions, and duplicates are
            // dropped before the cap, so up to 4 distinct actions remain.
            val goiY = if (y.isNotEmpty()) y else
                DeXuat.dsTuJson(o.optJSONArray("de_xuat")).mapNotNull { HanhDongGoiY.tuDeXuat(it) }.distinct().take(4)
            // An explicit JSON null for pham_vi is passed on as a Kotlin null, not as
            // JSONObject.NULL.
            return TraLoiHoi(
                traLoi = o.chuoi("tra_loi").trim(),
                hoiThoaiId = QuyTacHoiDap.idHoiThoai(o),
                phamVi = PhamViHoi.tuJson(if (o.isNull("pham_vi")) null else o.opt("pham_vi")),
                trichDan = TrichDanHoi.dsTuJson(o.optJSONArray("trich_dan")),
                hanhDong = goiY,
                model = o.chuoi("model").trim(),
                trung = o.optBoolean("trung", false),
            )
        }
    }
}
