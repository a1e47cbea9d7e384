package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quy tắc THUẦN xử lý hộp "Trợ lý hỏi anh". Mỗi yêu cầu xuống dạng GỌN {id,
 * lenh_id, loai, mo_ta, chi_tiet, lua_chon, cho_nhap_tu_do, het_han} — CHỐT nội
 * dung hiện + nút đáp.
 */
object QuyTacXacNhan {

    const val LOAI_TIN: String = "xin_xac_nhan"

    /** Loại yêu cầu — 2 loại DUY NHẤT, mỗi loại một dáng trả lời. */
    const val XIN_PHEP: String = "xin_phep" // chỉ ĐỒNG Ý / TỪ CHỐI
    const val HOI: String = "hoi"           // tự gõ câu trả lời

    /** Ngưỡng an toàn câu trả lời tự gõ gửi lên. */
    const val TRA_LOI_TOI_DA: Int = 2000

    /** Đọc một JSONObject có trường id KIỂU BẤT KỲ (id số, chuỗi) thành chuỗi. */
    private fun idChuoi(o: JSONObject, k: String): String? = when (val x = if (o.isNull(k)) null else o.opt(k)) {
        is Number -> x.toLong().toString()
        is String -> x.trim().ifBlank { null }
        else -> null
    }

    /**
     * Parse 1 mục yêu cầu từ máy tính → bản gọn. Trả null nếu thiếu id (id là bắt
     * buộc) hoặc thiếu mô tả. Cap mô tả/chi tiết 500 chữ, tối đa 6 lựa chọn, rút
     * dòng rỗng, loại 2 dáng (xin_phep + hoi).
     */
    fun doc(o: JSONObject?): YeuCauXacNhan? {
        o ?: return null
        // Numeric ids are normalised to whole-number strings, so 12 and 12.0 both give "12". A
        // blank string id falls through to xac_nhan_id.
        val id = idChuoi(o, "id") ?: idChuoi(o, "xac_nhan_id") ?: return null
        // If mo_ta is blank, cau_hoi is used as the description.
        val mo = o.chuoi("mo_ta").trim().ifBlank { o.chuoi("cau_hoi").trim() }
        if (mo.isBlank()) return null
        // Loại gọn CHỈ CÒN 2 DÁNG: "hoi" (tự gõ) — mọi loại khác gộp về "xin_phep".
        val loai = if (o.chuoi("loai").trim() == HOI) HOI else XIN_PHEP
        val j = o.optJSONArray("lua_chon")
        val lc = mutableListOf<String>()
        for (i in 0 until (j?.length() ?: 0)) {
            // j is never null here, because the loop runs zero times when lua_chon is absent.
            val s = when (val e = j!!.opt(i)) {
                // Lựa chọn gửi TRẦN (chuỗi).
                is String -> e.trim().takeIf { it.isNotBlank() }
                // Dáng {nhan, cau} — rút nhãn, thiếu thì lấy câu.
                is JSONObject -> e.chuoi("nhan").trim().ifBlank { e.chuoi("cau").trim() }
                    .takeIf { it.isNotBlank() }
                else -> null
            }
            if (s != null) lc.add(s)
        }
        // The cap of 6 is applied after blanks are dropped, so empty entries don't use up slots.
        val luaChon = lc.take(6)
        return YeuCauXacNhan(
            id = id,
            lenhId = idChuoi(o, "lenh_id"),
            loai = loai,
            // CAP CHỮ (500).
            moTa = mo.take(500),
            chiTiet = o.chuoi("chi_tiet").trim().take(500),
            luaChon = luaChon,
            // CÓ gửi thì dùng; không gửi thì mặc định theo dáng
            // (hỏi không lựa chọn ⇒ nhập tự do; còn lại ⇒ ĐÓNG).
            choNhapTuDo = if (o.has("cho_nhap_tu_do")) o.optBoolean("cho_nhap_tu_do")
                else (loai == HOI && luaChon.isEmpty()),
            hetHan = o.chuoiHoacNull("het_han")
        )
    }

    /** Parse danh sách (mảng "xac_nhan" hoặc "ds") + bỏ mục hết hạn. */
    fun docDs(o: JSONObject?, bayGio: Long): List<YeuCauXacNhan> {
        // A non-array "xac_nhan" also falls back to "ds".
        val j = o?.optJSONArray("xac_nhan") ?: o?.optJSONArray("ds") ?: return emptyList()
        val ds = mutableListOf<YeuCauXacNhan>()
        for (i in 0 until j.length()) doc(j.optJSONObject(i))?.let { ds.add(it) }
        // Entries that fail to parse are dropped silently before the expiry filter runs.
        return ds.filter { conHan(it, bayGio) }
    }

    /** Có còn hiệu lực ở thời điểm bayGio (epoch ms)? */
    fun conHan(y: YeuCauXacNhan, bayGio: Long): Boolean {
        // If het_han can't be read into a time, the request never expires.
        val h = TgVN.docIso(y.hetHan) ?: return true
        // The comparison is strict, so at exactly the expiry millisecond the request counts as
        // expired.
        return bayGio < h
    }

    /**
     * Thân POST trả lời dáng ĐỒNG Ý / TỪ CHỐI cho loại xin phép; khi đồng ý có thể
     * áp dụng cho cả lệnh.
     */
    fun thanXinPhep(dongY: Boolean, apDungCaLenh: Boolean = false): JSONObject =
        JSONObject().put("dong_y", dongY).apply {
            // ap_dung_ca_lenh is sent only together with approval, never with a refusal.
            if (dongY && apDungCaLenh) put("ap_dung_ca_lenh", true)
        }

    /**
     * Thân POST "TRẢ LỜI" tự gõ (loai = hoi). Cap độ dài. Trả null nếu rỗng sau khi
     * cắt khoảng trắng.
     */
    fun thanTraLoi(traLoi: String): JSONObject? {
        val t = traLoi.trim()
        if (t.isBlank()) return null
        // The text is trimmed before the cap, so leading spaces don't use up the 2000 characters.
        return JSONObject().put("tra_loi", t.take(TRA_LOI_TOI_DA))
    }

    /**
     * Câu THÔNG BÁO TRẠNG THÁI khi POST đáp trả LỖI. Suy mã HTTP → nghĩa: 404/410
     * hết hạn, 409 đã xử lý chỗ khác, 5xx máy chủ, -1 rớt mạng. "thong_diep" (hoặc
     * "chi_tiet") nếu máy chủ cho thì lấy làm lời chính.
     */
    fun moTaLoi(ma: Int, o: JSONObject?): String {
        val chiTiet = o?.chuoi("thong_diep")?.trim().orEmpty()
            .ifBlank { o?.chuoi("chi_tiet")?.trim().orEmpty() }
        // The order matters. For -1, 404/410 and 5xx the server message is ignored; only 409 and
        // other codes use it.
        return when {
            ma == -1 -> "Mất mạng — chưa gửi được"
            ma == 404 || ma == 410 -> "Yêu cầu đã hết hạn — máy tính coi như từ chối"
            ma == 409 -> chiTiet.ifBlank { "Yêu cầu đã được trả lời trên thiết bị khác" }
            ma in 500..599 -> "Máy chủ đang lỗi ($ma)"
            chiTiet.isNotBlank() -> chiTiet
            else -> "Máy chủ báo lỗi $ma"
        }
    }

    /** Tiêu đề THÔNG BÁO, theo dáng. */
    fun tieuDe(y: YeuCauXacNhan): String = if (y.laHoi) "Thư ký hỏi anh" else "Thư ký xin phép"

    /** id thông báo ỔN ĐỊNH theo yêu cầu. */
    fun idThongBao(id: String): Int = 5_000_000 + (id.hashCode() and 0xFFFFF)
}
