package vn.elmemex.app

import org.json.JSONException
import org.json.JSONObject

/**
 * Ánh xạ tin kênh → hành động trong app. Tin ngoài danh sách (loại lạ,
 * lệnh thiếu id) → BoQua.
 *
 * Chỉ là bộ định tuyến thuần dữ liệu: không gọi mạng, không cơ sở dữ liệu,
 * không thông báo.
 */
object QuyTacKenh {

    /** Tin trễ quá 10 phút được đánh dấu trễ. */
    const val TRE_TOI_DA_MS = 10L * 60_000L

    /** Cũ quá 1 ngày: bỏ qua hẳn. */
    const val BO_QUA_SAU_MS = 24L * 60L * 60_000L

    /** Thông điệp mặc định khi máy tính ngoại tuyến. */
    const val THONG_DIEP_NGOAI_TUYEN =
        "Máy tính đang tắt — thư ký sẽ trả lời khi máy tính mở"

    /** Máy chủ mặc định khi không truyền vào. */
    const val MAY_CHU_MAC_DINH = "https://server.example"

    /**
     * Đọc phong bì từ "/cho" thành kết quả: tin hỏng bị bỏ, tin xếp theo id
     * tăng dần.
     */
    fun docCho(o: JSONObject): KetQuaCho {
        val mang = o.optJSONArray("tin")
        // A missing "tin" array gives an empty list. Non-object elements and entries
        // TinKenh.tuJson rejects are dropped, and the rest are processed in ascending id order.
        val tinDoc = (0 until (mang?.length() ?: 0))
            .mapNotNull { mang?.optJSONObject(it) }
            .mapNotNull { TinKenh.tuJson(it) }
            .sortedBy { it.id }
        return KetQuaCho(
            // Thiếu hoặc null "moc" → -1.
            moc = if (o.isNull("moc")) -1L else o.optLong("moc", -1L),
            tin = tinDoc,
            ban = o.optBoolean("ban", false),
            choLai = (if (o.isNull("cho_lai")) 0L else o.optLong("cho_lai", 0L)).coerceAtLeast(0L))
    }

    /**
     * Mốc sau khi xử lý xong lô [ds]: max id, không bao giờ lùi so với [cu].
     * Lô rỗng giữ nguyên mốc.
     */
    fun mocMoi(cu: Long, ds: List<TinKenh>): Long = maxOf(cu, ds.maxOfOrNull { it.id } ?: cu)

    /**
     * Trả về [XuLyTin] mô tả phải làm với tin. Tin ngoài danh sách (loại lạ,
     * lệnh thiếu id) → BoQua.
     */
    fun dinhTuyen(t: TinKenh, bayGio: Long,
                  mayChu: String = MAY_CHU_MAC_DINH): XuLyTin {
        val nd = t.noiDung
        val luc = TgVN.docIso(t.luc)
        // Tuổi tin; không đọc được giờ thì coi như mới.
        val tuoi = if (luc != null) bayGio - luc else 0L
        // The comparison is strict, so an age of exactly 600,000 ms is not late.
        val treLoi = tuoi > TRE_TOI_DA_MS
        // The limit is 86,400,000 ms, and exactly that age is still handled.
        val cuHon = tuoi > BO_QUA_SAU_MS
        val maViec = nd.chuoiHoacNull("ma_viec")?.trim()
        val lenhId = idChuoi(nd, "lenh_id")

        // Mã đặt lại: khớp trước mọi nhánh khác.
        if ((t.loai == "doc_to" || t.loai == "thong_bao") && MaDatLai.laTin(nd)) {
            // The text comes from noi_dung, or from cau when noi_dung is blank, and is trimmed and
            // capped at 500 characters.
            val cauMdl = nd.chuoi("noi_dung").ifBlank { nd.chuoi("cau") }
                .trim().take(500)
            if (cauMdl.isBlank()) return XuLyTin.BoQua("ma_dat_lai rỗng")
            // The blank check comes before the age check, so an empty stale code reports "rỗng".
            if (cuHon) return XuLyTin.BoQua("ma_dat_lai cũ hơn 1 ngày")
            val tieuDe = nd.chuoi("tieu_de").trim().ifBlank { MaDatLai.tieuDeMacDinh(nd) }
            return XuLyTin.ThongBao(tieuDe, cauMdl, maViec = null, maDatLai = true)
        }

        // Yêu cầu kết nối máy tính: kiểm tra và dựng link nằm ở QuyTacTaiKhoan.
        if ((t.loai == "doc_to" || t.loai == "thong_bao")
            && QuyTacTaiKhoan.laYeuCauKetNoi(nd)) {
            if (cuHon) return XuLyTin.BoQua("yeu_cau_ket_noi cũ hơn 1 ngày")
            val lk = QuyTacTaiKhoan.yeuCauKetNoi(nd, mayChu)
            return XuLyTin.ThongBao(
                tieuDe = lk.tieuDe, noiDung = lk.noiDung,
                maViec = null, duongDan = lk.duongDan)
        }

        return when (t.loai) {
            "doc_to" -> {
                val cau = nd.chuoi("cau").trim()
                // A message counts as a trình message only when it carries no lenh_id.
                val laTinTrinh = lenhId == null && QuyTacTrinh.laTinTrinh(cau)
                // Phiên kênh: id lệnh nếu có, "" nếu là tin trình, còn lại null.
                if (cau.isBlank()) {
                    XuLyTin.BoQua("doc_to không có câu")
                } else if (cuHon) {
                    XuLyTin.BoQua("doc_to cũ hơn 1 ngày")
                } else {
                    XuLyTin.DocTo(cau, maViec, treLoi,
                        lenhId = when {
                            lenhId != null -> lenhId
                            laTinTrinh -> ""
                            else -> null
                        },
                        uuTienTrinh = laTinTrinh,
                        hoiThoaiId = QuyTacHoiDap.tinTraLoiMuon(nd))
                }
            }
            "mo_tren_dien_thoai" -> {
                val docId = nd.chuoiHoacNull("doc_id")?.trim()
                when {
                    // A lenh_id takes priority, and with one present, ma_viec and doc_id are not
                    // required.
                    lenhId != null -> when {
                        cuHon -> XuLyTin.BoQua("mo_tren_dien_thoai cũ hơn 1 ngày")
                        else -> XuLyTin.MoDuThao(lenhId, treLoi)
                    }
                    // The missing-id check comes before the age check, so the skip reason names
                    // the missing ids.
                    maViec.isNullOrBlank() && docId.isNullOrBlank() ->
                        XuLyTin.BoQua("mo_tren_dien_thoai thiếu ma_viec/doc_id/lenh_id")
                    cuHon -> XuLyTin.BoQua("mo_tren_dien_thoai cũ hơn 1 ngày")
                    else -> XuLyTin.MoTrenDienThoai(maViec, docId, treLoi)
                }
            }
            // Tin cập nhật app do QuyTacCapNhat xử lý.
            "thong_bao" -> if (nd.has("cap_nhat_app") && !nd.isNull("cap_nhat_app")) {
                QuyTacCapNhat.tuTin(nd)
            } else {
                val cau = nd.chuoi("noi_dung").trim().take(500)
                var tieuDe = nd.chuoi("tieu_de").trim()
                if (tieuDe.isBlank()) {
                    val ten = t.tuTen
                    tieuDe = "Tin từ " + (if (ten.isBlank()) "máy tính" else ten)
                }
                // The trình check uses the raw title, not the fallback title.
                val laTinTrinh = lenhId == null &&
                    QuyTacTrinh.laTinTrinh(nd.chuoi("tieu_de"), cau)
                // Emptiness is tested on the raw tieu_de, not the fallback title. So a message
                // with no content and no title is skipped even though a "Tin từ …" title was
                // built.
                if (cau.isBlank() && nd.chuoi("tieu_de").isBlank()) {
                    XuLyTin.BoQua("thong_bao rỗng")
                } else if (cuHon) {
                    XuLyTin.BoQua("thong_bao cũ hơn 1 ngày")
                } else {
                    // Phiên kênh: id lệnh nếu có, "" nếu là tin trình hoặc báo
                    // dự thảo xong, còn lại null.
                    val phienKenh = when {
                        lenhId != null -> lenhId
                        laTinTrinh || laDuThaoXong(nd.chuoi("tieu_de") + " " + cau) -> ""
                        else -> null
                    }
                    XuLyTin.ThongBao(
                        tieuDe, cau, maViec, phienKenh,
                        uuTienTrinh = laTinTrinh,
                        hoiThoaiId = QuyTacHoiDap.tinTraLoiMuon(nd))
                }
            }
            "xin_xac_nhan" -> {
                val yeuCau = QuyTacXacNhan.doc(nd)
                when {
                    yeuCau == null -> XuLyTin.BoQua("xin_xac_nhan thiếu id/mô tả")
                    // Expiry here follows QuyTacXacNhan.conHan, not the one-day rule.
                    !QuyTacXacNhan.conHan(yeuCau, bayGio) ->
                        XuLyTin.BoQua("xin_xac_nhan đã hết hạn")
                    else -> XuLyTin.XinXacNhan(yeuCau)
                }
            }
            "hop_tien_do" -> XuLyTin.HopTienDo(
                hopId = nd.chuoi("hop_id").trim(),
                trangThai = nd.chuoi("trang_thai").trim(),
                loi = nd.chuoi("loi").trim())
            "hoat_dong_tram" -> XuLyTin.HoatDongTram(nd)
            "goi_y_tuan" -> XuLyTin.GoiYTuan(nd.chuoi("tu").trim())
            "trang_thai_lenh", "lenh_cap_nhat" ->
                // Trễ/cũ không kiểm: tin chỉ đổi trạng thái lệnh.
                if (lenhId == null) XuLyTin.BoQua("${t.loai} thiếu lenh_id")
                else XuLyTin.LenhDoi(lenhId, nd.chuoi("trang_thai").trim())
            "trang_thai_xu_ly" -> {
                if (maViec.isNullOrBlank())
                    XuLyTin.BoQua("trang_thai_xu_ly thiếu ma_viec")
                else XuLyTin.TrangThaiXuLy(
                    maViec,
                    nd.chuoi("trang_thai").trim(),
                    nd.chuoi("ghi_chu").trim())
            }
            // Kết quả quét iOffice: không kiểm tin cũ.
            "ket_qua_quet" -> {
                val ok = nd.optBoolean("ok", false)
                // A number is truncated to Int. An object sums its values, so {"a":3,"b":2} gives
                // 5, and non-integer values count as 0. Any other type gives null.
                val dem = when (val d = nd.opt("dem")) {
                    is Number -> d.toInt()
                    // Đếm theo trạng thái → cộng dồn.
                    is JSONObject -> d.keys().asSequence()
                        .sumOf { d.optInt(it, 0) }
                    else -> null
                }
                XuLyTin.KetQuaQuet(ok, dem, nd.chuoi("loi").trim(), t.luc,
                    nd.chuoi("ma_loi").trim())
            }
            // tra_loi_cho lấy từ phong bì, không có thì từ payload.
            "ket_qua_tra_cuu" -> {
                val mangVb = nd.optJSONArray("vb")
                // The envelope value wins. A payload value that is zero, negative or not a number
                // (optLong gives 0) becomes null.
                val choMoc = t.traLoiCho ?: if (nd.isNull("tra_loi_cho")) null
                    else nd.optLong("tra_loi_cho").takeIf { it > 0 }
                XuLyTin.KetQuaTraCuu(choMoc,
                    (0 until (mangVb?.length() ?: 0))
                        .mapNotNull { mangVb?.optJSONObject(it) }
                        .mapNotNull { VbTraCuu.tuJson(it) },
                    nd.chuoi("loi").trim())
            }
            // Các loại tin dành cho máy tính: bỏ qua.
            "quet_ngay", "ai_ket_qua", "tra_cuu", "ai_viec", "lap_goi_y_tuan",
            "xu_ly_viec", "do_buoc_trinh", "lenh_trinh", "lenh_xu_ly",
            "hop_tong_hop", "hop_sua_loi", "lenh_huy" ->
                XuLyTin.BoQua("tin dành cho máy tính")
            else -> XuLyTin.BoQua("loại tin lạ: ${t.loai}")
        }
    }

    /** Tiêu đề thông báo cho kết quả quét iOffice. */
    fun tieuDeQuet(x: XuLyTin.KetQuaQuet): String = when {
        // ok is checked first, so an error code is ignored on success.
        x.ok -> "Quét iOffice xong"
        x.maLoi == "dang_quet" -> "iOffice đang quét theo lịch"
        x.maLoi == "ioffice_ban" -> "iOffice đang bận"
        else -> "Quét iOffice lỗi"
    }

    /** Đọc id dạng số hoặc chuỗi thành chuỗi; rỗng/thiếu → null. */
    fun idChuoi(o: JSONObject, k: String): String? {
        // JSON null is checked first so it maps to null. Numbers go through toLong: 42 gives "42"
        // and 12.7 gives "12". A string " 42 " gives "42".
        val v = if (o.isNull(k)) null else o.opt(k)
        return when (v) {
            is Number -> v.toLong().toString()
            is String -> v.trim().takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /** Câu báo dự thảo đã xong / chờ duyệt. */
    fun laDuThaoXong(chu: String): Boolean {
        val s = PhanTichLenh.chuanHoa(chu)
        // Both patterns must match as whole words in the normalized text, for example "du thao"
        // together with "cho duyet".
        return Regex("\\bdu thao\\b").containsMatchIn(s) &&
            Regex("\\b(da xong|soan xong|cho duyet|moi (anh|chi|ban) duyet)\\b").containsMatchIn(s)
    }

    /** Đọc danh sách đầu cuối từ phản hồi hiện diện; phần tử hỏng bị bỏ. */
    fun docHienDien(o: JSONObject): List<DauCuoi> {
        val mang = o.optJSONArray("dau_cuoi")
        return (0 until (mang?.length() ?: 0))
            .mapNotNull { mang?.optJSONObject(it) }
            .map {
                // A missing id becomes 0, and lan_cuoi may be null.
                DauCuoi(it.optLong("id", 0L),
                    it.chuoi("loai").trim(),
                    it.chuoi("ten").trim(),
                    it.optBoolean("truc_tuyen", false),
                    it.chuoiHoacNull("lan_cuoi"))
            }
    }

    /** Có trạm nào đang trực tuyến không. */
    fun tramTrucTuyen(ds: List<DauCuoi>): Boolean =
        ds.any { it.loai == "tram" && it.trucTuyen }

    /**
     * Returns null when the ISO string cannot be parsed, which drops the "lần cuối" suffix.
     */
    private fun lucNgan(iso: String): String? =
        TgVN.docIso(iso)?.let { TgVN.gioNgay(it) }

    /** Mô tả ngắn trạng thái máy tính: trạm, AWord, bộ quét. */
    fun moTaMayTinh(ds: List<DauCuoi>): String {
        val tram = ds.filter { it.loai == "tram" }
        val phan = ArrayList<String>()
        phan.add(when {
            tram.any { it.trucTuyen } -> "trạm trực tuyến"
            tram.isNotEmpty() -> {
                // The latest value is chosen by string order of the ISO values.
                val lanCuoi = tram.mapNotNull { it.lanCuoi }.maxOrNull()
                    ?.let { lucNgan(it) }
                    ?.let { " (lần cuối $it)" } ?: ""
                "trạm tắt$lanCuoi"
            }
            else -> "chưa có trạm"
        })
        val aword = ds.filter { it.loai == "aword" && it.trucTuyen }
            .map { QuyTacMayTinh.tenAWord(it.ten) }
            .distinct()
        if (aword.isNotEmpty()) {
            // Several distinct AWord names collapse to plain "AWord", so ["A","B"] gives "AWord
            // đang mở".
            phan.add((aword.singleOrNull() ?: "AWord") + " đang mở")
        }
        // Bộ quét chỉ nêu khi không có trạm trực tuyến.
        if (ds.any { it.loai == "bo_quet" && it.trucTuyen } && tram.none { it.trucTuyen }) {
            phan.add("bộ quét trực tuyến")
        }
        // Example: "Máy tính: trạm trực tuyến · AWord đang mở".
        return "Máy tính: " + phan.joinToString(" · ")
    }

    /** Lý do không gửi được tới trạm; null nếu có trạm trực tuyến. */
    fun lyDoKhongGuiTram(ds: List<DauCuoi>?): String? = when {
        // A null list means the status is unknown, which is distinct from an empty list (no
        // station).
        ds == null -> "Chưa biết trạng thái máy tính — kéo xuống để tải lại"
        tramTrucTuyen(ds) -> null
        ds.any { it.loai == "tram" } ->
            "Trạm máy tính đang tắt. Bật máy tính, đăng nhập Windows (trạm tự chạy) hoặc mở AWord."
        else ->
            "Chưa có trạm máy tính. Cài AWord (mini hoặc Pro) trên máy tính, kết nối Thư ký rồi đăng nhập Windows."
    }

    /** Nội dung tra cứu: chuỗi ngắn có "/" và chữ số, không dấu cách → số hiệu; còn lại → trích yếu. */
    @Throws(JSONException::class)
    fun noiDungTraCuu(chu: String): JSONObject {
        // Whitespace runs collapse to one space before classifying.
        val s = Regex("\\s+").replace(chu, " ").trim()
        // For example, "12/2024/NĐ-CP" goes to "so", while "Nghị định 12/2024" contains a space
        // and goes to "trich_yeu".
        val laSo = s.length <= 40 && s.contains('/') && s.any { it.isDigit() } && !s.contains(' ')
        return JSONObject().put(if (laSo) "so" else "trich_yeu", s.take(300))
    }

    /** Phản hồi báo máy tính ngoại tuyến. */
    fun laNgoaiTuyen(o: JSONObject?): Boolean =
        o?.chuoi("loi") == "may_tinh_ngoai_tuyen" || (o != null && o.optBoolean("ngoai_tuyen", false))

    /** Thông điệp ngoại tuyến từ phản hồi, không có thì dùng mặc định. */
    fun thongDiepNgoaiTuyen(o: JSONObject?): String =
        o?.chuoi("thong_diep")?.trim()?.ifBlank { null } ?: THONG_DIEP_NGOAI_TUYEN

    /** Máy chủ trả mốc lùi so với mốc đã gửi. */
    fun mayChuLuiMoc(tuId: Long, mocMayChu: Long): Boolean =
        0L <= mocMayChu && mocMayChu < tuId
}
