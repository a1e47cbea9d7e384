package vn.elmemex.app

import android.content.Context

import org.json.JSONObject

/**
 * Mã 6 số để đặt lại mật khẩu web.
 */
data class MaDatLai(val ma: String, val hetHan: String?, val tenDangNhap: List<String>) {

    companion object {
        const val LOAI_TIN = "ma_dat_lai"
        const val LOAI_DA_DAT_LAI = "mat_khau_da_dat_lai"

        fun tuJson(o: JSONObject?): MaDatLai? {
            if (o == null) return null
            val ma = o.chuoi("ma").trim()
            // Anything but exactly six digits after trimming makes the whole result null.
            if (!ma.matches(Regex("\\d{6}"))) return null
            val dsRaw = o.optJSONArray("ten_dang_nhap")
            // Usernames may arrive as an array or as one string; blank array entries are dropped.
            val ds = if (dsRaw != null) {
                (0 until dsRaw.length()).mapNotNull { dsRaw.optString(it).trim().takeIf { s -> s.isNotBlank() } }
            } else {
                listOfNotNull(o.chuoiHoacNull("ten_dang_nhap")?.trim())
            }
            return MaDatLai(ma, o.chuoiHoacNull("het_han"), ds)
        }

        /**
         * Máy chủ chưa có endpoint này: 404 mà không kèm mã lỗi riêng
         * (hoặc chỉ "khong_tim_thay").
         */
        fun mayChuChuaCo(ma: Int, o: JSONObject?): Boolean {
            if (ma != 404) return false
            // A null body or an absent error counts as blank, so a bare 404 means the endpoint is
            // missing.
            val loi = o?.chuoi("loi")?.trim().orEmpty()
            return loi.isBlank() || loi == "khong_tim_thay"
        }

        /** Máy chủ báo tài khoản chưa có tài khoản web. */
        fun chuaCoTaiKhoan(ma: Int, o: JSONObject?): Boolean =
            ma == 404 && o?.chuoi("loi")?.trim() == "chua_co_tai_khoan_web"

        /** Thông điệp lỗi chi tiết từ máy chủ, nếu có. */
        fun thongDiepLoi(o: JSONObject?): String? = o?.chuoiHoacNull("chi_tiet")?.trim()

        /** Mã in ra dạng 123 456 cho dễ đọc. */
        fun hienThi(ma: String): String =
            if (ma.length == 6) ma.substring(0, 3) + " " + ma.substring(3) else ma

        fun laTin(noiDung: JSONObject): Boolean = noiDung.chuoi("loai").trim().let {
            it == LOAI_TIN || it == LOAI_DA_DAT_LAI
        }

        /**
         * Any other type, including unknown ones, gets the reset-code title.
         */
        fun tieuDeMacDinh(noiDung: JSONObject): String =
            if (noiDung.chuoi("loai").trim() == LOAI_DA_DAT_LAI)
                "Mật khẩu web đã đặt lại"
            else
                "Mã đặt lại mật khẩu web"

        // --- Ghi nhớ "không hỗ trợ" ---
        // Nhớ lần báo không hỗ trợ trong 7 ngày để không hỏi lại.
        private const val KHONG_HO_TRO_MS = 7L * 24 * 3600 * 1000

        private fun sp(c: Context) =
            c.applicationContext.getSharedPreferences("ma_dat_lai", Context.MODE_PRIVATE)

        /**
         * A stored 0 means unmarked, since the gap then far exceeds seven days (604,800,000 ms).
         */
        fun khongHoTro(c: Context): Boolean =
            System.currentTimeMillis() - sp(c).getLong("khong_ho_tro_luc", 0L) < KHONG_HO_TRO_MS

        fun datKhongHoTro(c: Context, co: Boolean) {
            // Passing false stores 0, which clears the mark.
            sp(c).edit().putLong("khong_ho_tro_luc", if (co) System.currentTimeMillis() else 0L).apply()
        }

        /** Lấy mã đặt lại từ máy chủ. */
        fun lay(c: Context): MayChu.KetQua = MayChu.maDatLaiWeb(c)
    }
}
