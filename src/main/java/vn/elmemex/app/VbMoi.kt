package vn.elmemex.app

import org.json.JSONObject

/**
 * Văn bản mới đến.
 */
data class VbMoi(
    val so: String,
    val ngayDen: String?,
    val han: String?,
    val noiGui: String,
    val ty: String,
    val tyDoc: String,
    val khan: String,
    val ngayVb: String? = null
) {
    /** Khẩn khi `khan` không rỗng và khác "Thường"/"false". */
    val laKhan: Boolean
        get() = khan.isNotBlank() && khan != "Thường" && khan != "false"

    companion object {
        /**
         * A Boolean `khan` is mapped as in VbGiao: true gives "Khẩn" and false gives "". laKhan
         * treats "" as not urgent.
         */
        fun tuJson(o: JSONObject): VbMoi = VbMoi(
            so = o.chuoi("so"),
            ngayDen = o.chuoiHoacNull("ngay_den"),
            han = o.chuoiHoacNull("han"),
            noiGui = o.chuoi("noi_gui"),
            ty = o.chuoi("ty"),
            tyDoc = o.chuoi("ty_doc"),
            // `khan` có thể là Boolean hoặc chuỗi
            khan = if (o.opt("khan") is Boolean) { if (o.optBoolean("khan")) "Khẩn" else "" } else o.chuoi("khan"),
            ngayVb = o.chuoiHoacNull("ngay_vb")
        )
    }
}
