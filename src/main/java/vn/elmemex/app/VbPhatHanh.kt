package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

data class VbPhatHanh(val so: String, val ngay: String?, val ty: String) {
    companion object {
        /** Thiếu `ngay` thì lấy `ngay_vb`. */
        fun tuJson(o: JSONObject): VbPhatHanh = VbPhatHanh(
            so = o.chuoi("so"),
            ngay = o.chuoiHoacNull("ngay") ?: o.chuoiHoacNull("ngay_vb"),
            ty = o.chuoi("ty")
        )

        /**
         * Phần tử có thể là object hoặc chuỗi số hiệu; bỏ qua phần tử trống.
         */
        fun dsTuJson(a: JSONArray?): List<VbPhatHanh> = buildList {
            // A null array gives an empty list, and the body then never runs.
            for (i in 0 until (a?.length() ?: 0)) {
                // This runs only when a has items, so a!! cannot fail. Items that are neither
                // objects nor strings are dropped.
                when (val x = a!!.opt(i)) {
                    is JSONObject -> tuJson(x).takeIf { it.so.isNotBlank() || it.ty.isNotBlank() }?.let(::add)
                    is String -> x.trim().takeIf { it.isNotBlank() }?.let { add(VbPhatHanh(it, null, "")) }
                }
            }
        }
    }
}
