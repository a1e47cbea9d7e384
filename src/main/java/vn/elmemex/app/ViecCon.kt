/*
 * Holds one sub-task of a larger task and builds it from a JSON object.
 */
package vn.elmemex.app

import org.json.JSONObject

// Việc con trong một việc lớn.
data class ViecCon(
    val stt: Int,
    val ten: String,
    val tt: String,
    val han: String?,
) {
    val xong: Boolean get() = tt == "Xong"

    companion object {
        /**
         * A missing stt becomes 0 and a blank tt becomes "Chưa làm", so xong is false unless tt is
         * exactly "Xong".
         */
        fun tuJson(o: JSONObject) = ViecCon(
            stt = o.optInt("stt", 0),
            ten = o.chuoi("ten"),
            tt = o.chuoi("tt").ifBlank { "Chưa làm" },
            han = o.chuoiHoacNull("han"),
        )
    }
}
