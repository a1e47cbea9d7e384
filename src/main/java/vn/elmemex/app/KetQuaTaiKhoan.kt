package vn.elmemex.app

import org.json.JSONObject

/** Kết quả tài khoản: thành công, lỗi, hoặc máy chủ cũ. */
sealed class KetQuaTaiKhoan {
    /**
     * Success can still arrive without khach or banQuyen, since both are nullable.
     */
    data class ThanhCong(
        val khoa: String, val tenThietBi: String,
        val tenDangNhap: String, val khach: KhachHang?,
        val banQuyen: JSONObject?
    ) : KetQuaTaiKhoan()
    data class Loi(val chu: String, val truong: String? = null, val maLoi: String = "") : KetQuaTaiKhoan()
    object MayChuCu : KetQuaTaiKhoan()
}
