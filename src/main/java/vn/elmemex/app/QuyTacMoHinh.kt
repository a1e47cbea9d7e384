package vn.elmemex.app

import org.json.JSONObject

/**
 * Quy tắc mô hình ngôn ngữ — THUẦN trên JSON đã đọc:
 *  1. [doc] — JSON danh sách → [DsMoHinh] (người này dùng gì + mặc định quản trị +
 *     danh sách chọn).
 *  2. [thanLuu] — thân lệnh lưu lựa chọn.
 *  3. [modelChoLenh] / [dongDuThao] — model gắn vào lệnh và câu hiện trên dự thảo.
 */
object QuyTacMoHinh {

    /** Mẫu id mục catalog (id rỗng HỢP LỆ = "Tự động"). */
    private val MAU_ID = Regex("^[A-Za-z0-9._:-]{0,80}$")

    /**
     * `ok != false` + có mảng `ds` → [DsMoHinh]; chỉ giữ mục có `id` đúng MẪU và KHÔNG
     * TRÙNG. Nếu chưa có mục id "" → chèn MoHinh("", "Tự động") ở ĐẦU. Thiếu/sai → null.
     */
    fun doc(o: JSONObject?): DsMoHinh? {
        // A missing "ok" counts as true here, unlike sauBatDau where it counts as false.
        if (o == null || !o.optBoolean("ok", true)) return null
        val a = o.optJSONArray("ds") ?: return null
        val ds = ArrayList<MoHinh>()
        for (i in 0 until a.length()) {
            val m = a.optJSONObject(i) ?: continue
            val id = chuoi(m, "id").trim()
            // The pattern accepts "", which is the automatic entry. Ids with spaces, other symbols
            // or over 80 characters are dropped.
            if (!MAU_ID.matches(id)) continue
            // The first occurrence of an id wins; later duplicates are ignored.
            if (ds.any { it.id == id }) continue
            ds.add(
                MoHinh(
                    id = id,
                    nhan = chuoi(m, "nhan").trim().ifBlank { id.ifEmpty { "Tự động" } },
                    moTa = chuoi(m, "mo_ta").trim(),
                ),
            )
        }
        // Thiếu mục id "" → chèn "Tự động" lên ĐẦU.
        if (ds.any { it.id.isEmpty() }.not()) {
            // The entry is added only when absent. A "" supplied in the data keeps its own
            // position and label.
            ds.add(0, MoHinh("", "Tự động", "Theo cài đặt của quản trị"))
        }
        return DsMoHinh(
            ds = ds,
            cuaToi = chuoi(o, "cua_toi").trim(),
            macDinhQuanTri = chuoi(o, "mac_dinh_quan_tri").trim(),
        )
    }

    /** Thân lệnh lưu = {cua_toi} (''=tự động). */
    fun thanLuu(id: String): JSONObject = JSONObject().put("cua_toi", id.trim())

    /**
     * id mô hình gắn vào lệnh: chỉ khi khác đang dùng, không rỗng và có trong catalog;
     * ngược lại (hoặc chưa có catalog) → null.
     */
    fun modelChoLenh(chon: String?, ds: DsMoHinh?): String? {
        if (chon == null || ds == null) return null
        // Picking the model already in use attaches nothing.
        if (chon == ds.dangDung) return null
        // "" is never attached, so choosing automatic while another model is in use also gives
        // null.
        return if (chon.isNotEmpty() && ds.ds.any { it.id == chon }) chon else null
    }

    /** id ("" = tự động) → nhãn trong [ds]; không catalog/không thấy ⇒ chính id hoặc "Tự động". */
    fun nhan(id: String?, ds: DsMoHinh?): String {
        val k = id?.trim().orEmpty()
        if (ds != null) ds.ds.firstOrNull { it.id == k }?.let { return it.nhan }
        return k.ifEmpty { "Tự động" }
    }

    /** Dòng "Mô hình: …" theo nhãn catalog; model trống ⇒ null. */
    fun dongDuThao(model: String, ds: DsMoHinh?): String? {
        // A whitespace-only model counts as empty and returns null.
        val k = model.trim().ifEmpty { return null }
        return "Mô hình: ${nhan(k, ds)}"
    }
}
