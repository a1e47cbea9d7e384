/*
 * Turns one JSON object into a typed channel row, mapping snake_case keys onto fields and
 * rejecting rows without a positive id. A missing sender object gives a null sender id and empty
 * sender type and name.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Một dòng trong kênh. */
data class TinKenh(
    val id: Long,
    val luc: String?,
    val tuId: Long?,
    val tuLoai: String,
    val tuTen: String,
    val den: String,
    val loai: String,
    val noiDung: JSONObject,
    val canXacNhan: Boolean,
    val traLoiCho: Long?,
) {
    companion object {
        /** Dựng từ JSON; trả null khi `id` thiếu hoặc không dương. */
        fun tuJson(o: JSONObject): TinKenh? {
            if (o.isNull("id")) return null
            // optLong falls back to -1 when the value cannot be read as a number, so a missing, 0
            // or negative id all return null.
            val id = o.optLong("id", -1).takeIf { it > 0 } ?: return null
            val tu = o.optJSONObject("tu")
            // A reply reference that is null, 0 or negative becomes null.
            return TinKenh(
                id = id,
                luc = chuoiHoacNull(o, "luc"),
                tuId = tu?.takeUnless { it.isNull("id") }?.optLong("id"),
                tuLoai = tu?.let { chuoi(it, "loai") }.orEmpty(),
                tuTen = tu?.let { chuoi(it, "ten") }.orEmpty(),
                den = chuoi(o, "den"),
                loai = chuoi(o, "loai").trim(),
                noiDung = o.optJSONObject("noi_dung") ?: JSONObject(),
                canXacNhan = o.optBoolean("can_xac_nhan", false),
                traLoiCho = if (o.isNull("tra_loi_cho")) null
                    else o.optLong("tra_loi_cho").let { if (it <= 0) null else it },
            )
        }
    }
}
