/*
 * Builds a MocThang from a JSON object, mapping snake_case keys such as ten_doc, dau_moi and
 * ma_viec onto the data class fields.
 */
package vn.elmemex.app

import org.json.JSONObject

data class MocThang(
    val ngay: String,
    val gio: String?,
    val ma: String,
    val ten: String,
    val tenDoc: String,
    val loai: String,
    val nhom: String,
    val dauMoi: String,
    val vaiTro: String,
    val maViec: String?,
    val ttViec: String,
    val lap: Boolean
) {
    companion object {
        fun tuJson(o: JSONObject): MocThang? {
            val ngay = o.chuoi("ngay")
            // A blank ngay makes the whole entry null, so callers must handle null; no other field
            // is checked before construction.
            if (ngay.isBlank()) return null
            // lap falls back to false when the key is missing.
            return MocThang(
                ngay = ngay, gio = o.chuoiHoacNull("gio"), ma = o.chuoi("ma"), ten = o.chuoi("ten"),
                tenDoc = o.chuoi("ten_doc"), loai = o.chuoi("loai"), nhom = o.chuoi("nhom"),
                dauMoi = o.chuoi("dau_moi"), vaiTro = o.chuoi("vai_tro"), maViec = o.chuoiHoacNull("ma_viec"),
                ttViec = o.chuoi("tt_viec"), lap = o.optBoolean("lap", false)
            )
        }
    }
}
