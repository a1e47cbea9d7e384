/*
 * Parses a finished scan's result from JSON. The count may arrive as a plain number or as an
 * object whose per-key values are summed into one total.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Kết quả lần quét vừa xong. */
data class TrangThaiQuet(
    val luc: String?,
    val ok: Boolean,
    val dem: Int?,
    val loi: String,
) {
    companion object {
        fun tuJson(o: JSONObject): TrangThaiQuet {
            val demGoc = o.opt("dem")
            // A missing or other-typed "dem" yields null, not 0, and a fractional number is
            // truncated by toInt.
            val dem: Int? = when (demGoc) {
                is Number -> demGoc.toInt()
                is JSONObject -> {
                    // Cộng dồn giá trị của từng khoá.
                    var tong = 0
                    // Values that can't be read as numbers add 0, so {"a":2,"b":"x"} totals 2.
                    demGoc.keys().asSequence().forEach { tong += demGoc.optInt(it, 0) }
                    tong
                }
                else -> null
            }
            return TrangThaiQuet(
                luc = o.chuoiHoacNull("luc"),
                ok = o.optBoolean("ok", false),
                dem = dem,
                loi = o.chuoi("loi"),
            )
        }
    }
}
