package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một yêu cầu xác nhận / quyết định.
 *
 * @property lenhId lệnh liên quan (hoặc `null` nếu không có).
 */
data class YeuCauXacNhan(
    val id: String,
    val lenhId: String?,
    val loai: String,
    val moTa: String,
    val chiTiet: String,
    val luaChon: List<String>,
    val choNhapTuDo: Boolean,
    val hetHan: String?,
) {
    /**
     * Null lenhId and hetHan become JSONObject.NULL, so both keys are always present as JSON null;
     * putting a plain null would remove the key instead.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("lenh_id", lenhId ?: JSONObject.NULL)
        .put("loai", loai)
        .put("mo_ta", moTa)
        .put("chi_tiet", chiTiet)
        .put("lua_chon", JSONArray(luaChon))
        .put("cho_nhap_tu_do", choNhapTuDo)
        .put("het_han", hetHan ?: JSONObject.NULL)

    /** mọi loại khác "hoi" đều là xin phép. */
    val laXinPhep: Boolean get() = loai != "hoi"
    /** một câu hỏi thuần. */
    val laHoi: Boolean get() = loai == "hoi"
}
