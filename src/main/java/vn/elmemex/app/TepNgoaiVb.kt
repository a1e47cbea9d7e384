package vn.elmemex.app

import org.json.JSONObject

/**
 * Tệp nằm ở chỗ khác: chỉ có tên, kích thước và lý do.
 * Không có tên thì bỏ; không có lý do thì dùng câu mặc định.
 */
data class TepNgoaiVb(val ten: String, val kichThuoc: Long, val lyDo: String) {
    companion object {
        fun tuJson(o: JSONObject): TepNgoaiVb? {
            val ten = o.chuoi("ten").trim()
            if (ten.isBlank()) return null
            // Null or missing size becomes 0. A negative value is kept as given.
            val kich = if (o.isNull("kich_thuoc")) 0L else o.optLong("kich_thuoc", 0L)
            val ly = o.chuoi("ly_do").trim().ifBlank { "Xem trên máy tính" }
            return TepNgoaiVb(ten, kich, ly)
        }
    }
}
