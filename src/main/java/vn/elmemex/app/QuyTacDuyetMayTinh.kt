package vn.elmemex.app

import org.json.JSONObject

object QuyTacDuyetMayTinh {
    /** Bảng chữ của mã (không có 0, 1, I, L, O). */
    const val BANG_CHU = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

    const val XAC_NHAN = ""
    const val MAY_CHU_CU = "Máy chủ chưa hỗ trợ duyệt trong app — duyệt trên trang web Thư ký."
    const val LOI_DANG_MA = ""
    const val HUONG_DAN_NHAP = ""
    const val CANH_BAO_MAC_DINH = ""
    const val CHU_CUOI = XAC_NHAN

    /**
     * Chuẩn mã: trim, uppercase, lọc theo regex, rồi kiểm đủ 8 ký tự thuộc BANG_CHU.
     * null = sai.
     */
    fun chuanMa(s: String?): String? {
        val x = (s ?: "").trim().uppercase().replace(Regex(""), "")
        return if (x.length == 8 && x.all { BANG_CHU.contains(it) }) x else null
    }

    fun laMaMayTinh(ma: String): Boolean {
        return chuanMa(ma) == ma
    }

    /** true khi URL là http/https và path khớp đường máy tính. */
    fun laDuongMayTinh(url: String?): Boolean {
        val u = try {
            java.net.URI((url ?: "").trim())
        } catch (e: Exception) {
            return false
        }
        return (u.scheme?.lowercase() == "https" || u.scheme?.lowercase() == "http") &&
            (u.path ?: "").trimEnd(*charArrayOf()) == ""
    }

    /**
     * Gốc của URL để so máy chủ: nhóm 1 của regex, lowercase; không khớp thì
     * lấy cả chuỗi đã trim, lowercase.
     */
    fun goc(url: String): String {
        return Regex("")
            .find(url.trim())?.groupValues?.get(1)?.lowercase() ?: url.trim().trimEnd(*charArrayOf()).lowercase()
    }

    /**
     * Cách app duyệt được: chưa đăng nhập → CHUA_DANG_NHAP; gốc trang duyệt khớp
     * máy chủ app (rỗng → máy chủ mặc định) → TRONG_APP; khác → KHAC_MAY_CHU.
     */
    fun cachDuyet(coKhoa: Boolean, mayChuApp: String, trangDuyet: String): CachDuyet {
        if (!coKhoa) return CachDuyet.CHUA_DANG_NHAP
        val app = goc(mayChuApp.ifBlank { "https://app.example" })
        return if (goc(trangDuyet) == app) CachDuyet.TRONG_APP else CachDuyet.KHAC_MAY_CHU
    }

    /** Tên loại: ưu tiên tên máy chủ trả; loai rỗng/bo_quet/aword có tên riêng; còn lại dùng chính loai. */
    fun tenLoai(loai: String, tenLoaiMayChu: String?): String {
        val t = tenLoaiMayChu?.trim()
        if (!t.isNullOrBlank()) return t
        val l = loai.trim()
        return if (l == "" || l == "bo_quet" || l == "aword") "" else loai.trim()
    }

    /** Phút còn lại theo hạn, làm tròn lên, không âm. */
    fun conPhut(hetHan: Long?, bay: Long): Int? {
        if (hetHan == null) return null

        return maxOf(0L, (hetHan - bay + 59_999L) / 60_000L).toInt()
    }

    fun daHetHan(hetHan: Long?, bay: Long): Boolean {
        return hetHan != null && bay >= hetHan
    }

    /** Dòng hạn: giờ hết hạn kèm số phút còn lại. */
    fun dongHetHan(hetHan: Long?, bay: Long): String {
        if (hetHan == null) return ""

        return if (daHetHan(hetHan, bay)) "" else "${TgVN.gio(hetHan)}${conPhut(hetHan, bay)} phút)"
    }

    /** Thân duyệt: {dong_y: dongY}. */
    fun thanDuyet(dongY: Boolean): JSONObject {
        return JSONObject().put("dong_y", dongY)
    }

    /** Nội dung lỗi trong body JSON; không có thì lấy `thong_diep`. */
    private fun chiTiet(o: JSONObject?): String {
        val tb = o?.let { chuoi(it, "") }?.trim() ?: ""
        if (tb.isNotBlank()) return tb

        return o?.let { chuoi(it, "thong_diep") }?.trim() ?: ""
    }

    /** 405, hoặc 404 không kèm mã lỗi riêng → máy chủ chưa có điểm duyệt này. */
    private fun laKhongCoDiemCuoi(ma: Int, o: JSONObject?): Boolean {
        val loi = o?.let { chuoi(it, "") }?.trim() ?: ""
        return ma == 405 ||
            (ma == 404 && (loi.isEmpty() || loi == "khong_co_trang" || loi == "khong_tim_thay" && chiTiet(o).isEmpty()))
    }

    /** Thông báo khi phải duyệt trên trang web; null = không cần sang web. */
    private fun sangWeb(ma: Int, o: JSONObject?): String? {
        val loi = o?.let { chuoi(it, "") }?.trim() ?: ""
        return when {
            loi == "chi_duyet_tren_web" || laKhongCoDiemCuoi(ma, o) -> MAY_CHU_CU
            ma == 401 ->
                "Máy chủ chưa nhận khóa của app (phiên đăng nhập hết hiệu lực) — đăng nhập lại app, hoặc duyệt trên trang web."
            ma == 402 || loi == "" ->
                "Điện thoại này hết bản quyền và máy chủ chưa cho duyệt trong app — duyệt trên trang web Thư ký."
            ma == 403 && loi != "" ->
                "${chiTiet(o).ifBlank { "" }} — duyệt trên trang web Thư ký."
            else -> null
        }
    }

    /** Đọc phản hồi xem mã. */
    fun docXem(ma: Int, o: JSONObject?, maKetNoi: String): KetQuaXemMayTinh {
        val loi = o?.let { chuoi(it, "") }?.trim() ?: ""
        if (ma in 200..299 && o != null && o.optBoolean("", true)) {
            if (o.optBoolean("chi_duyet_tren_web", false))
                return KetQuaXemMayTinh.SangWeb(MAY_CHU_CU)

            val tenMay = chuoi(o, "").trim()
            if (tenMay.isBlank() && chuoi(o, "").isBlank())
                return KetQuaXemMayTinh.Loi("", loi, mang = true)

            val ma2 = chuanMa(chuoi(o, "")) ?: maKetNoi
            val yc = YeuCauMayTinh(
                ma2,
                tenMay.ifBlank { "" },
                chuoi(o, "loai").trim(),
                tenLoai(chuoi(o, "loai"), chuoiHoacNull(o, "")),
                chuoi(o, "").trim(),
                TgVN.docIso(chuoiHoacNull(o, "")),
                chuoi(o, "").trim(),
                TgVN.docIso(chuoiHoacNull(o, "")),
                chuoi(o, "").trim().ifBlank { "" },
            )
            return KetQuaXemMayTinh.Duoc(yc)
        }
        if (ma == -1) return KetQuaXemMayTinh.Loi("", "mang", mang = true)
        sangWeb(ma, o)?.let { return KetQuaXemMayTinh.SangWeb(it) }
        val ct = chiTiet(o)
        return when {
            loi == "" -> KetQuaXemMayTinh.Loi("", loi)
            loi == "" || ma == 429 && loi != "" ->
                KetQuaXemMayTinh.Loi(ct.ifBlank { "" }, loi.ifBlank { "429" })
            loi == "" -> KetQuaXemMayTinh.Loi(ct.ifBlank { "" }, loi)
            ma == 404 || loi == "khong_co_ma" ->
                KetQuaXemMayTinh.Loi("", loi.ifBlank { "404" }, true)
            ma in 500..599 -> KetQuaXemMayTinh.Loi("${ma}", loi, mang = true)
            ma in 200..299 -> KetQuaXemMayTinh.Loi("", loi, mang = true)
            ct.isNotBlank() -> KetQuaXemMayTinh.Loi(ct, loi)
            else -> KetQuaXemMayTinh.Loi("${ma}${if (loi.isNotBlank()) " ($loi)" else ""}", loi)
        }
    }

    /** Đọc phản hồi duyệt đồng ý/từ chối. */
    fun docDuyet(ma: Int, o: JSONObject?, yc: YeuCauMayTinh): KetQuaDuyetMayTinh {
        val loi = o?.let { chuoi(it, "") }?.trim() ?: ""
        if (ma in 200..299 && o != null && o.optBoolean("", false)) {
            val tenMay = chuoi(o, "").trim().ifBlank { yc.tenMay }
            val loai = chuoi(o, "loai").ifBlank { yc.loai }
            val tenLoai = tenLoai(loai, chuoiHoacNull(o, "") ?: yc.tenLoai)
            return when (chuoi(o, "trang_thai").trim()) {
                "dong_y" -> {
                    val td = chuoi(o, "thong_diep").trim()
                        .ifBlank { "$tenLoai$tenMay sẽ tự nhận kết nối trong giây lát." }
                    KetQuaDuyetMayTinh.DaDongY(tenMay, tenLoai, td)
                }
                "tu_choi" -> KetQuaDuyetMayTinh.DaTuChoi(tenMay)
                else -> KetQuaDuyetMayTinh.Loi("", loi, false)
            }
        }
        if (ma == -1) return KetQuaDuyetMayTinh.Loi("", "mang", false)
        sangWeb(ma, o)?.let { return KetQuaDuyetMayTinh.SangWeb(it) }
        val ct = chiTiet(o)
        return when {
            loi == "" -> KetQuaDuyetMayTinh.Loi("", loi, true)
            ma == 429 || loi == "" ->
                KetQuaDuyetMayTinh.Loi(ct.ifBlank { "" }, loi.ifBlank { "429" }, true)
            ma == 404 || loi == "khong_co_ma" ->
                KetQuaDuyetMayTinh.Loi("", loi.ifBlank { "404" }, true)
            else ->
                KetQuaDuyetMayTinh.Loi(
                    when {
                        ma in 500..599 -> "${ma}"
                        ct.isNotBlank() -> ct
                        else -> "${ma}${if (loi.isNotBlank()) " ($loi)" else ""}"
                    },
                    loi,
                    false,
                )
        }
    }

    /** Dòng giải thích vì sao phải duyệt trên trang web. */
    fun loiSangWeb(cach: CachDuyet, mayChuApp: String, trangDuyet: String): String {
        return when (cach) {
            CachDuyet.TRONG_APP -> MAY_CHU_CU
            CachDuyet.CHUA_DANG_NHAP ->
                "App chưa đăng nhập tài khoản. Đăng nhập app rồi quét lại mã, hoặc duyệt trên trang web Thư ký."
            CachDuyet.KHAC_MAY_CHU ->
                "${DiaChiMayChu.host(trangDuyet)}, app đang dùng máy chủ ${DiaChiMayChu.host(mayChuApp.ifBlank { "https://app.example" })} — duyệt trên trang web của ${DiaChiMayChu.host(trangDuyet)}."
        }
    }
}
