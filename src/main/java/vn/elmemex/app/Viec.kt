/*
 * Turns org.json objects into immutable Viec records and adds a few derived read-only properties.
 * tuJson reads each key through the helpers chuoi, chuoiHoacNull and soNguyenHoacNull. Each nested
 * array is parsed element by element through that type's own tuJson, and entries that are not
 * objects are skipped. tt is not stored as read: it comes from TrangThai.chuanHoa, given the raw
 * tt, han and the clamped tien_do. dsTuJson applies tuJson across an array and keeps only the
 * records it builds.
 */
package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Một phiếu việc, khóa theo mã việc.
 * [tt] đã quy về nhãn chuẩn qua TrangThai.chuanHoa.
 */
data class Viec(
    val ma: String,
    val tuan: Int?,           // null nếu không đọc được số nguyên
    val nhanTuan: String,
    val nhom: String,
    val tenNhom: String,
    val ten: String,
    val tenDoc: String,
    val loai: String,
    val heTuan: String,
    val vaiTro: String,
    val dauMoi: String,
    val phoiHop: String,
    val han: String?,
    val gioHan: String?,
    val ngayLam: String?,
    val tt: String,
    val tienDo: Int,
    val khan: Boolean,
    val vbGiao: List<VbGiao>,
    val vbPhatHanh: List<VbPhatHanh>,
    val canCu: String,
    val ghiChu: String,
    val chuyenTu: String?,
    val daChuyenSang: String?,
    val viecCon: List<ViecCon>,
    // Liên kết cuộc họp — mã mốc và các lệnh chỉ đạo
    val maMoc: String? = null,
    val chiDao: List<ChiDao> = emptyList(),
    // Tiến trình và vai trò tự động
    val tienTrinh: TienTrinh? = null,
    val vaiTroTuDong: String? = null,

    // Xử lý tự động bằng máy tính — null/rỗng nếu không có dữ liệu
    val xuLyMayTinh: XuLyMayTinh? = null,
    val lenh: LenhXuLy? = null,
    val gioLam: String? = null,
    val ttTuDong: String? = null,
    val vbDiGoiY: List<GoiYVbDi> = emptyList(),
    val khongTuXong: Boolean = false,
    val xuLyDen: List<XuLyDen> = emptyList()
) {
    /**
     * True only on an exact match with "Lớn", so a different case or extra spaces give false.
     */
    val laLon: Boolean get() = loai == "Lớn"
    /**
     * A plain prefix test on ma: "_moi7" is true, while "x_moi" and "_Moi7" are false.
     */
    val laTam: Boolean get() = ma.startsWith("_moi")   // việc tạm
    /**
     * Counts the viecCon entries whose xong is true, so an empty list gives 0.
     */
    val soViecConXong: Int get() = viecCon.count { it.xong }

    /**
     * Dòng phụ của văn bản giao đầu tiên có số; null nếu không có văn bản nào như vậy
     * hoặc dòng phụ rỗng.
     */
    fun dongVbGiao(homNay: LocalDate): String? =
        vbGiao.firstOrNull { it.so.isNotBlank() }?.dongPhu(homNay)?.takeIf { it.isNotBlank() }

    companion object {
        /** item JSON → Viec, hoặc null nếu thiếu mã. */
        fun tuJson(o: JSONObject): Viec? {
            // ma is read first because the result depends on it, and ten later falls back to it
            // when blank.
            val ma = chuoi(o, "ma")
            // Every Viec built here has a non-blank ma, because a blank ma returns null here;
            // dsTuJson relies on that null to drop the item.
            if (ma.isBlank()) return null
            // tien_do is null → 0, otherwise optInt with default 0, then clamped to 0..100 (150 →
            // 100, -5 → 0, a non-numeric value → 0). The same expression feeds both chuanHoa and
            // tienDo, so they see the same number. chi_dao keeps at most its first 4 parsed
            // entries and vb_di_goi_y its first 10, and the cap is applied after invalid entries
            // are removed.
            return Viec(
                ma = ma,
                tuan = soNguyenHoacNull(o, "tuan"),
                nhanTuan = chuoi(o, "nhan_tuan"),
                nhom = chuoi(o, "nhom"),
                tenNhom = chuoi(o, "ten_nhom"),
                ten = chuoi(o, "ten").ifBlank { ma },
                tenDoc = chuoi(o, "ten_doc"),
                loai = chuoi(o, "loai"),
                heTuan = chuoi(o, "he_tuan"),
                vaiTro = chuoi(o, "vai_tro"),
                dauMoi = chuoi(o, "dau_moi"),
                phoiHop = chuoi(o, "phoi_hop"),
                han = chuoiHoacNull(o, "han"),
                gioHan = chuoiHoacNull(o, "gio_han"),
                ngayLam = chuoiHoacNull(o, "ngay_lam"),
                // quy về nhãn chuẩn
                tt = TrangThai.chuanHoa(
                    chuoi(o, "tt"),
                    chuoiHoacNull(o, "han"),
                    if (o.isNull("tien_do")) 0 else o.optInt("tien_do", 0).coerceIn(0, 100)
                ),
                tienDo = if (o.isNull("tien_do")) 0 else o.optInt("tien_do", 0).coerceIn(0, 100),
                khan = o.optBoolean("khan", false),
                vbGiao = o.optJSONArray("vb_giao")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(VbGiao::tuJson) }
                } ?: emptyList(),
                vbPhatHanh = VbPhatHanh.dsTuJson(o.optJSONArray("vb_phat_hanh")),
                canCu = chuoi(o, "can_cu"),
                ghiChu = chuoi(o, "ghi_chu"),
                chuyenTu = chuoiHoacNull(o, "chuyen_tu"),
                daChuyenSang = chuoiHoacNull(o, "da_chuyen_sang"),
                viecCon = o.optJSONArray("viec_con")?.let { a ->
                    (0 until a.length())
                        .mapNotNull { a.optJSONObject(it)?.let(ViecCon::tuJson) }
                } ?: emptyList(),
                maMoc = chuoiHoacNull(o, "ma_moc"),
                chiDao = o.optJSONArray("chi_dao")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(ChiDao::tuJson) }
                }?.take(4) ?: emptyList(),
                tienTrinh = TienTrinh.tuJson(o.optJSONObject("tien_trinh")),
                vaiTroTuDong = chuoiHoacNull(o, "vai_tro_tu_dong")?.trim(),
                xuLyMayTinh = XuLyMayTinh.tuJson(o.optJSONObject("xu_ly_may_tinh")),
                lenh = LenhXuLy.tuJson(o.optJSONObject("lenh")),
                gioLam = QuyTacHenLam.chuanGio(chuoi(o, "gio_lam")),
                ttTuDong = chuoiHoacNull(o, "tt_tu_dong")?.trim(),
                vbDiGoiY = o.optJSONArray("vb_di_goi_y")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(GoiYVbDi::tuJson) }
                }?.take(10) ?: emptyList(),
                khongTuXong = o.optBoolean("khong_tu_xong", false),
                xuLyDen = o.optJSONArray("xu_ly_den")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(XuLyDen::tuJson) }
                } ?: emptyList(),
            )
        }

        /** Mảng JSON → danh sách việc hợp lệ. */
        fun dsTuJson(a: JSONArray?): List<Viec> {
            // A missing array gives an empty list rather than an error.
            if (a == null) return emptyList()
            // The capacity is the array length, an upper bound, since entries may be skipped.
            val out = ArrayList<Viec>(a.length())
            for (i in 0 until a.length()) {
                // Entries that are not JSON objects are skipped without stopping the loop.
                val o = a.optJSONObject(i) ?: continue
                // Items with a blank ma are dropped. Input order is kept, and a repeated ma is not
                // merged or removed.
                val v = tuJson(o) ?: continue
                out.add(v)
            }
            // The ArrayList is returned typed as a read-only List.
            return out
        }
    }
}
