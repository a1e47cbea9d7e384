/*
 * Stores a customer's four text fields as a JSON object with snake_case keys; tuJson rebuilds one
 * from that JSON, trimming each field.
 */
package vn.elmemex.app

import org.json.JSONObject

// Khách hàng đã gắn gói.
data class KhachHang(
    val hoTen: String,
    val tenGoi: String,
    val donVi: String,
    val chucVu: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("ho_ten", hoTen).put("ten_goi", tenGoi)
        .put("don_vi", donVi).put("chuc_vu", chucVu)

    companion object {
        fun tuJson(o: JSONObject?): KhachHang? {
            if (o == null) return null
            val k = KhachHang(
                o.chuoi("ho_ten").trim(), o.chuoi("ten_goi").trim(),
                o.chuoi("don_vi").trim(), o.chuoi("chuc_vu").trim()
            )
            // A record is kept if any of hoTen, tenGoi or donVi is non-blank; one with only
            // chuc_vu set yields null.
            return if (k.hoTen.isNotBlank() || k.tenGoi.isNotBlank() || k.donVi.isNotBlank()) k else null
        }
    }
}
