package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import org.json.JSONObject

object CaiDat {
    /**
     * Every write uses apply(), so the disk write is asynchronous, but reads in this process see
     * the new value at once.
     */
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("cai_dat", Context.MODE_PRIVATE)

    fun mayChu(c: Context): String =
        sp(c).getString("may_chu", null)?.takeIf { it.isNotBlank() } ?: "https://server.example"
    fun datMayChu(c: Context, v: String) = sp(c).edit().putString("may_chu", v.trim().trimEnd('/')).apply()

    fun khoa(c: Context): String = sp(c).getString("khoa_thiet_bi", "") ?: ""
    /**
     * Changing the key also clears the viewed-device id and name, so a device picked under the old
     * key is not carried over.
     */
    fun datKhoa(c: Context, v: String) = sp(c).edit().putString("khoa_thiet_bi", v.trim()).remove("xem_may").remove("xem_may_ten").apply()

    fun tenThietBi(c: Context): String =
        sp(c).getString("ten_thiet_bi", null)?.takeIf { it.isNotBlank() } ?: Build.MODEL
    fun datTenThietBi(c: Context, v: String) = sp(c).edit().putString("ten_thiet_bi", v.trim()).apply()

    /**
     * mayChu never returns blank because it falls back to the default server, so this effectively
     * checks only that a key is set.
     */
    fun daCauHinh(c: Context): Boolean = mayChu(c).isNotBlank() && khoa(c).isNotBlank()

    // Mã và tên thiết bị đang xem — rỗng = mặc định
    fun xemMay(c: Context): String = sp(c).getString("xem_may", "") ?: ""
    fun tenXemMay(c: Context): String = sp(c).getString("xem_may_ten", "") ?: ""
    fun datXemMay(c: Context, id: String?, ten: String?) {
        sp(c).edit().putString("xem_may", id?.trim() ?: "").putString("xem_may_ten", ten?.trim() ?: "").apply()
    }

    // Cờ lỗi xác thực; chỉ ghi khi giá trị đổi
    fun loiXacThuc(c: Context): Boolean = sp(c).getBoolean("loi_xac_thuc", false)
    fun datLoiXacThuc(c: Context, v: Boolean) {
        if (loiXacThuc(c) != v) sp(c).edit().putBoolean("loi_xac_thuc", v).apply()
    }

    // Thông tin khách hàng lưu dạng JSON
    fun khach(c: Context): KhachHang? = try {
        // Missing or corrupt JSON yields null instead of throwing.
        sp(c).getString("khach", null)?.let { KhachHang.tuJson(JSONObject(it)) }
    } catch (e: Exception) { null }
    fun datKhach(c: Context, k: KhachHang?) {
        // Null leaves the stored customer in place. Only boGhep removes it.
        if (k == null) return
        sp(c).edit().putString("khach", k.toJson().toString()).apply()
    }
    fun tenGoi(c: Context): String = khach(c)?.tenGoi ?: ""

    // Thiếu giọng việt?
    fun thieuGiongViet(c: Context): Boolean = sp(c).getBoolean("thieu_giong_viet", false)
    // Đã kiểm tra giọng ít nhất một lần chưa
    fun daKiemGiong(c: Context): Boolean = sp(c).getBoolean("da_kiem_giong", false) || thieuGiongViet(c)
    fun datThieuGiongViet(c: Context, v: Boolean, boDoc: String? = null) {
        val e = sp(c).edit()
            .putBoolean("thieu_giong_viet", v)
            .putBoolean("da_kiem_giong", true)
            .putLong("luc_kiem_giong", System.currentTimeMillis())
        // boDoc null thì giữ bộ đọc đã lưu
        if (boDoc != null) e.putString("bo_doc_cuoi", boDoc)
        e.apply()
    }
    // Bộ đọc ghi ở lần kiểm tra cuối; rỗng nếu chưa có
    fun boDocCuoi(c: Context): String = sp(c).getString("bo_doc_cuoi", "") ?: ""

    // Tên đăng nhập
    fun tenDangNhap(c: Context): String = sp(c).getString("ten_dang_nhap", "") ?: ""
    fun datTenDangNhap(c: Context, v: String) = sp(c).edit().putString("ten_dang_nhap", v.trim()).apply()
    // Tên đăng nhập lần cuối
    fun tenDangNhapCuoi(c: Context): String = sp(c).getString("ten_dang_nhap_cuoi", "") ?: ""
    fun datTenDangNhapCuoi(c: Context, v: String) = sp(c).edit().putString("ten_dang_nhap_cuoi", v.trim()).apply()

    // Có hẹn làm không; null = chưa biết
    fun coHenLam(c: Context): Boolean? =
        if (sp(c).contains("co_hen_lam")) sp(c).getBoolean("co_hen_lam", false) else null
    fun datCoHenLam(c: Context, v: Boolean) {
        // The first call always writes, because null never equals v.
        if (coHenLam(c) != v) sp(c).edit().putBoolean("co_hen_lam", v).apply()
    }

    // Mốc thống kê 404; anThongKe đúng trong 24 giờ sau mốc này
    fun thongKe404Luc(c: Context): Long = sp(c).getLong("thong_ke_404", 0L)
    fun datThongKe404Luc(c: Context, v: Long) = sp(c).edit().putLong("thong_ke_404", v).apply()
    /**
     * With no stored mark (0) the difference is huge, so this returns false. A mark in the future
     * makes it negative, so it returns true.
     */
    fun anThongKe(c: Context): Boolean =
        System.currentTimeMillis() - thongKe404Luc(c) < 24L * 60 * 60 * 1000

    // Đọc to (mặc định bật)
    fun docTo(c: Context): Boolean = sp(c).getBoolean("doc_to", true)
    fun datDocTo(c: Context, v: Boolean) = sp(c).edit().putBoolean("doc_to", v).apply()

    // Yên lặng
    fun yenLangTu(c: Context): String = sp(c).getString("yen_lang_tu", "21:00") ?: "21:00"
    fun yenLangDen(c: Context): String = sp(c).getString("yen_lang_den", "06:30") ?: "06:30"
    fun datYenLang(c: Context, tu: String, den: String) =
        sp(c).edit().putString("yen_lang_tu", tu).putString("yen_lang_den", den).apply()
    fun yenLangChuNhat(c: Context): Boolean = sp(c).getBoolean("yen_lang_chu_nhat", true)
    fun datYenLangChuNhat(c: Context, v: Boolean) = sp(c).edit().putBoolean("yen_lang_chu_nhat", v).apply()

    // Họp đến lúc nào (millis); đang họp khi chưa tới mốc này
    fun hopDen(c: Context): Long = sp(c).getLong("hop_den", 0L)
    fun datHopDen(c: Context, v: Long) = sp(c).edit().putLong("hop_den", v).apply()
    /**
     * With the default 0 this is always false.
     */
    fun dangHop(c: Context): Boolean = System.currentTimeMillis() < hopDen(c)

    // Mốc thay đổi
    fun mocThayDoi(c: Context): Long = sp(c).getLong("moc_thay_doi", 0L)
    fun datMocThayDoi(c: Context, v: Long) = sp(c).edit().putLong("moc_thay_doi", v).apply()

    // Bấm nhắc (chuỗi lưu lại)
    fun bamNhac(c: Context): String = sp(c).getString("bam_nhac", "") ?: ""
    fun datBamNhac(c: Context, v: String) = sp(c).edit().putString("bam_nhac", v).apply()

    // Lần tải nhắc cuối
    fun lanTaiNhac(c: Context): Long = sp(c).getLong("lan_tai_nhac", 0L)
    fun datLanTaiNhac(c: Context, v: Long) = sp(c).edit().putLong("lan_tai_nhac", v).apply()

    // Đã hỏi quyền thông báo chưa
    fun daHoiThongBao(c: Context): Boolean = sp(c).getBoolean("da_hoi_thong_bao", false)
    fun datDaHoiThongBao(c: Context) = sp(c).edit().putBoolean("da_hoi_thong_bao", true).apply()

    // Lần kiểm bản cuối
    fun lanKiemBan(c: Context): Long = sp(c).getLong("lan_kiem_ban", 0L)
    fun datLanKiemBan(c: Context, v: Long) = sp(c).edit().putLong("lan_kiem_ban", v).apply()

    // Bản đã báo
    fun banDaBao(c: Context): Int = sp(c).getInt("ban_da_bao", 0)
    fun datBanDaBao(c: Context, v: Int) = sp(c).edit().putInt("ban_da_bao", v).apply()

    // Đã hỏi quyền micro chưa
    fun daHoiMic(c: Context): Boolean = sp(c).getBoolean("da_hoi_mic", false)
    fun datDaHoiMic(c: Context) = sp(c).edit().putBoolean("da_hoi_mic", true).apply()

    /**
     * Clears only pairing and account state. Server address, device name, voice check, last login
     * name, quiet hours and read-aloud settings survive.
     */
    fun boGhep(c: Context) = sp(c).edit()
        .remove("khoa_thiet_bi").remove("moc_thay_doi").remove("loi_xac_thuc").remove("lan_tai_nhac")
        .remove("khach").remove("ten_dang_nhap").remove("co_hen_lam").remove("thong_ke_404").apply()
}
