/*
 * Validates, serializes, labels and parses scan requests and their server replies. kiem checks a
 * YeuCauQuet against today's date, than turns it into the JSON body, and moTa gives a short label.
 * docGui reads the send call's status code and body into a KetQuaGui, docTrangThai reads a status
 * poll into a TienTrinhQuet, and docKetQua reads the nested result counts. The progress, error and
 * result lines are built from those parsed values, and some of them come from DieuPhoiQuet. The
 * two check modes take their own branch in kiem, than and moTa, and kiem tests them before any
 * type or date rule.
 */
package vn.elmemex.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quy tắc quét: dựng/đọc yêu cầu quét, mô tả, tiến trình quét, điều phối (xem [DieuPhoiQuet]).
 */
object QuyTacQuet {

    /**
     * Type codes are sent in "loai". than keeps only ids listed in CAC_LOAI, so any other code is
     * dropped from the request.
     */
    const val LOAI_CHO_XU_LY = "cho_xu_ly"
    const val LOAI_DA_XU_LY = "da_xu_ly"
    const val LOAI_VB_DI = "vb_di"
    const val LOAI_DU_THAO = "du_thao"

    /** Mã loại văn bản → tên hiển thị. */
    val CAC_LOAI: List<Pair<String, String>> = listOf(
        LOAI_CHO_XU_LY to "VB đến XLC chờ xử lý",
        LOAI_DA_XU_LY to "VB đến đã xử lý",
        LOAI_VB_DI to "VB đi đã phát hành",
        LOAI_DU_THAO to "VB đi dự thảo / cần xử lý",
    )

    /**
     * khoang maps each preset to a date pair that includes both ends. TUY_CHON gives null, so the
     * caller must supply the dates.
     */
    enum class Khoang { HOM_NAY, BAY_NGAY, BA_MUOI_NGAY, TUY_CHON }

    /**
     * Sent as "che_do". laKiemTra counts CHE_DO_VB_DI and CHE_DO_VB_DEN as check modes, which skip
     * the type and date checks in kiem.
     */
    const val CHE_DO_MOI = "moi"
    const val CHE_DO_VB_DEN = "vb_den"
    const val CHE_DO_VB_DI = "vb_di"
    const val CHE_DO_NANG_CAO = "nang_cao"

    // Trạng thái lượt quét
    const val CHO = "cho"
    /**
     * Compared with the parsed trang_thai in dongTienDo.
     */
    const val DANG_QUET = "dang_quet"
    const val XONG = "xong"
    const val LOI = "loi"

    /**
     * NGAY gives ISO yyyy-MM-dd dates for request bodies. NGAY_VN is used only for display in
     * moTa.
     */
    private val NGAY = DateTimeFormatter.ISO_LOCAL_DATE
    private val NGAY_VN = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** Chế độ kiểm tra VB đi/đến theo mã việc. */
    fun laKiemTra(cheDo: String): Boolean = cheDo == CHE_DO_VB_DI || cheDo == CHE_DO_VB_DEN

    /**
     * idQuet is set only when kieu is DUOC. tramTrucTuyen is null when the reply lacks the field
     * or it is JSON null. loi holds the user message and is empty for DUOC and CHUA_HO_TRO.
     */
    data class KetQuaGui(
        val kieu: KieuGui,
        val idQuet: String?,
        val tramTrucTuyen: Boolean?,
        val loi: String,
        val dungLai: Boolean = false,
    )

    enum class KieuGui { DUOC, CHUA_HO_TRO, LOI }

    /**
     * BAY_NGAY subtracts 6, so today being day 10 gives days 4 to 10, which is seven days with
     * both ends included. BA_MUOI_NGAY works the same way over thirty days.
     */
    fun khoang(k: Khoang, homNay: LocalDate): Pair<LocalDate, LocalDate>? = when (k) {
        Khoang.HOM_NAY -> homNay to homNay
        Khoang.BAY_NGAY -> homNay.minusDays(6) to homNay
        Khoang.BA_MUOI_NGAY -> homNay.minusDays(29) to homNay
        Khoang.TUY_CHON -> null
    }

    /** Kiểm lỗi yêu cầu quét; null khi hợp lệ. */
    fun kiem(y: YeuCauQuet, homNay: LocalDate): String? {
        // VB đến/đi theo mã việc — kiểm trước nhánh khoảng ngày.
        if (laKiemTra(y.cheDo)) {
            // Length is measured after trimming. A null or blank code passes, and moTa labels it
            // as all jobs.
            if ((y.maViec?.trim()?.length ?: 0) > 40) return "Mã việc quá dài"
            return null
        }
        // CHE_DO_MOI needs neither types nor dates.
        if (y.cheDo == CHE_DO_MOI) return null
        if (y.loai.isEmpty()) return "Chọn ít nhất một loại văn bản"
        val tu = y.tu
        val den = y.den
        if (tu == null || den == null) return "Chọn ngày từ – đến"
        if (tu.isAfter(den)) return "Ngày bắt đầu phải trước ngày kết thúc"
        if (den.isAfter(homNay)) return "Ngày kết thúc không quá hôm nay"
        // tu may be exactly 365 days before den. One day earlier is rejected. This check is
        // reached only after tu ≤ den ≤ homNay holds.
        if (tu.isBefore(den.minusDays(365))) return "Tối đa một năm mỗi lần quét"
        return null
    }

    /** Thân yêu cầu gửi lệnh quét. */
    fun than(y: YeuCauQuet): JSONObject = JSONObject().apply {
        put("che_do", y.cheDo)
        // quet_lai is written only when true and is otherwise left out of the body.
        if (y.cheDo == CHE_DO_MOI && y.quetLai) put("quet_lai", true)
        if (y.cheDo == CHE_DO_NANG_CAO) {
            y.tu?.let { put("tu", it.format(NGAY)) }
            y.den?.let { put("den", it.format(NGAY)) }
            // Types are filtered to known codes and deduplicated. kiem only checked that the list
            // is non-empty, so this array can still end up empty.
            put("loai", JSONArray(y.loai.filter { id -> CAC_LOAI.any { it.first == id } }.distinct()))
            if (y.quetLai) put("quet_lai", true)
        }
        // VB đến/đi: mã việc trống thì bỏ, dài quá cắt còn 40 ký tự.
        if (laKiemTra(y.cheDo)) {
            // The code is trimmed, dropped if blank and cut to 40 characters. kiem already rejects
            // longer codes, so the cut matters only when kiem was skipped.
            y.maViec?.trim()?.takeIf { it.isNotBlank() }?.let { put("ma_viec", it.take(40)) }
            y.tu?.let { put("tu", it.format(NGAY)) }
            y.den?.let { put("den", it.format(NGAY)) }
            if (y.quetLai) put("quet_lai", true)
        }
    }

    fun moTa(y: YeuCauQuet): String {
        if (y.cheDo == CHE_DO_MOI) return "việc mới" + if (y.quetLai) " · quét lại ngay" else ""
        if (laKiemTra(y.cheDo)) {
            val nhan = if (y.cheDo == CHE_DO_VB_DEN) "kiểm tra VB đến" else "kiểm tra VB đi"
            val m = y.maViec?.trim()
            val chiMa = if (m.isNullOrBlank()) " · tất cả việc" else " · $m"
            return nhan + chiMa + if (y.quetLai) " · quét lại ngay" else ""
        }
        // The date part shows one date when tu equals den and a dash-joined pair otherwise. It is
        // dropped if either end is null. Example: same-day range, 2 types, quetLai gives
        // "dd/MM/yyyy · 2 loại · quét lại".
        val ngay = if (y.tu != null && y.den != null) {
            val tu = y.tu
            val den = y.den
            if (tu == den) tu.format(NGAY_VN) else "${tu.format(NGAY_VN)}–${den.format(NGAY_VN)}"
        } else null
        val quetLai = if (y.quetLai) "quét lại" else null
        return listOfNotNull(ngay, "${y.loai.size} loại", quetLai).joinToString(" · ")
    }

    // ── Đọc kết quả ──

    private fun idChuoi(o: JSONObject?, k: String): String? {
        // Accepts numeric or string ids. Numbers go through toLong, so 12.0 becomes "12". Blank
        // strings, JSON null and other types give null.
        val raw = if (o != null && !o.isNull(k)) o.opt(k) else null
        return when (raw) {
            is Number -> raw.toLong().toString()
            is String -> raw.trim().takeIf { it.isNotBlank() }
            else -> null
        }
    }

    fun docGui(ma: Int, o: JSONObject?, cheDo: String = CHE_DO_VB_DI): KetQuaGui {
        // Success needs a 2xx code, a body, and "ok" not false; a missing "ok" counts as true.
        // id_quet is read at top level, then inside "quet". If neither is present the result is
        // LOI despite the 2xx code.
        if (ma in 200..299 && o != null && o.optBoolean("ok", true)) {
            val idQuet = idChuoi(o, "id_quet")
                ?: idChuoi(o.optJSONObject("quet"), "id_quet")
                ?: return KetQuaGui(KieuGui.LOI, null, null, "Máy chủ trả dữ liệu không đọc được")
            return KetQuaGui(
                KieuGui.DUOC,
                idQuet,
                if (o.has("tram_truc_tuyen") && !o.isNull("tram_truc_tuyen")) o.optBoolean("tram_truc_tuyen") else null,
                "",
                o.optBoolean("dung_lai", false)
            )
        }
        // The error message comes from thong_diep, falling back to chi_tiet. The loi code picks
        // the special cases below.
        val loi = o?.let { chuoi(it, "loi") }.orEmpty().trim()
        var thongDiep = o?.let { chuoi(it, "thong_diep") }.orEmpty().trim().ifBlank {
            o?.let { chuoi(it, "chi_tiet") }.orEmpty().trim()
        }
        // A 404 with no code or a not-found code means CHUA_HO_TRO. A 404 with any other code
        // falls through to the generic handling.
        if (ma == 404 && (loi.isEmpty() || loi == "khong_tim_thay" || loi == "khong_co_trang")) {
            return KetQuaGui(KieuGui.CHUA_HO_TRO, null, null, "")
        }
        if (loi == "che_do_khong_hop_le") return KetQuaGui(
            KieuGui.LOI,
            null,
            null,
            if (cheDo == CHE_DO_VB_DEN) "Máy chủ chưa hỗ trợ kiểm tra VB đến — cập nhật máy chủ" else "Máy chủ chưa hỗ trợ kiểm tra VB đi — cập nhật máy chủ",
        )
        if (loi == "khong_co_viec") return KetQuaGui(
            KieuGui.LOI,
            null,
            null,
            "Máy chủ chưa có việc này — kéo xuống để làm mới rồi thử lại",
        )
        // The order decides the text. -1 always replaces the message. 429 or qua_gioi_han keep a
        // server message if one exists. 402 and 5xx always replace it. Any other code keeps the
        // server message or becomes e.g. "Máy chủ báo lỗi 418 (x)".
        if (ma == -1) thongDiep = "Mất mạng — chưa gửi được lệnh quét"
        else if (ma == 429 || loi == "qua_gioi_han") {
            thongDiep = thongDiep.ifBlank { "Đã quét 6 lần trong giờ này — đợi một lúc rồi quét lại" }
        } else if (ma == 402) thongDiep = "Hết bản quyền — gia hạn ở Cài đặt › Bản quyền"
        else if (ma in 500..599) thongDiep = "Máy chủ đang lỗi ($ma) — thử lại sau"
        else if (thongDiep.isBlank()) thongDiep = "Máy chủ báo lỗi $ma" + if (loi.isNotBlank()) " ($loi)" else ""
        return KetQuaGui(KieuGui.LOI, null, null, thongDiep)
    }

    /**
     * Tries the keys in order and returns the first parseable value. Arrays count as their length.
     * If all keys are missing or unparseable the result is 0, so absent and zero look the same.
     */
    private fun so(o: JSONObject?, vararg k: String): Int {
        for (key in k) {
            val v = if (o != null && !o.isNull(key)) o.opt(key) else null
            val n = when (v) {
                is Number -> v.toInt()
                is JSONArray -> v.length()
                is String -> v.trim().toIntOrNull()
                else -> null
            }
            if (n != null) return n
        }
        return 0
    }

    fun docKetQua(o: JSONObject?): KetQuaQuetMoi? {
        if (o == null) return null
        val mangViec = o.optJSONArray("viec_moi")
        val viecMoi = buildList {
            if (mangViec != null) for (i in 0 until mangViec.length()) {
                // Each entry may be an object with ma/ten or a bare string code. Entries with a
                // blank or missing code are skipped.
                val phan = when (val v = mangViec.opt(i)) {
                    is JSONObject -> chuoi(v, "ma").orEmpty().trim().takeIf { it.isNotBlank() }
                        ?.let { ViecMoiQuet(it, chuoi(v, "ten").orEmpty().trim()) }
                    is String -> v.trim().takeIf { it.isNotBlank() }?.let { ViecMoiQuet(it, "") }
                    else -> null
                }
                if (phan != null) add(phan)
            }
        }
        return KetQuaQuetMoi(
            so(o, "vb_moi"),
            viecMoi,
            so(o, "vb_da_co"),
            so(o, "viec_da_xong_bo_qua"),
            chuoi(o, "loi").orEmpty().trim(),
            chuoi(o, "ma_loi").orEmpty().trim(),
            o.optBoolean("bo_qua_ioffice", false),
            DieuPhoiQuet.docDuLieuTu(o),
        )
    }

    /** Đọc trạng thái lượt quét → TienTrinhQuet; null khi không đọc được. */
    fun docTrangThai(idQuet: String, goc: JSONObject?): TienTrinhQuet? {
        // Returns null when the body is missing or "ok" is false. Status fields are read from
        // "quet" if present, otherwise from the top level.
        if (goc == null || !goc.optBoolean("ok", true)) return null
        val q = goc.optJSONObject("quet") ?: goc
        val trangThai = chuoi(q, "trang_thai").orEmpty().trim()
        if (trangThai.isBlank()) return null
        val ketQua = q.optJSONObject("ket_qua")
        // The outer object is checked first, then the inner one. When q is goc, both checks read
        // the same object.
        val tramTrucTuyen = listOf(goc, q).firstOrNull {
            it.has("tram_truc_tuyen") && !it.isNull("tram_truc_tuyen")
        }?.optBoolean("tram_truc_tuyen")
        val cheDo = chuoi(q, "che_do").orEmpty().trim()
        // With an empty che_do the VB đến reader is tried first and the VB đi reader only if that
        // gives null. An explicit vb_den never tries VB đi. Any other mode, moi included, goes to
        // QuyTacKiemVbDi.
        val vbDen = if (cheDo.isEmpty() || cheDo == CHE_DO_VB_DEN) QuyTacKiemVbDen.docKetQua(ketQua) else null
        val vbDi = if (vbDen == null && cheDo != CHE_DO_VB_DEN) QuyTacKiemVbDi.docKetQua(ketQua) else null
        // An id_quet in the body overrides the parameter. When che_do is blank it is inferred from
        // whichever reader returned a result. maViec falls back to the value those readers found.
        return TienTrinhQuet(
            idQuet = idChuoi(q, "id_quet") ?: idQuet,
            trangThai = trangThai,
            buoc = q.let { if (it.isNull("buoc")) "" else when (val b = it.opt("buoc")) { is Number -> b.toString(); is String -> b.trim(); else -> "" } },
            ketQua = docKetQua(ketQua),
            buocSo = soHoacNull(q, "buoc_so"),
            buocTong = soHoacNull(q, "buoc_tong"),
            phanSo = soHoacNull(q, "phan_so"),
            phanTong = soHoacNull(q, "phan_tong"),
            cheDo = cheDo.ifBlank { when { vbDi != null -> CHE_DO_VB_DI; vbDen != null -> CHE_DO_VB_DEN; else -> "" } },
            maViec = chuoiHoacNull(q, "ma_viec")?.trim()
                ?: vbDi?.maViec ?: vbDen?.maViec,
            ketQuaVbDi = vbDi,
            phienBan = q.let {
                // Only a numeric phien_ban is read. A string value gives null.
                if (it.isNull("phien_ban")) null else it.opt("phien_ban") as? Number
            }?.toLong(),
            tramTrucTuyen = tramTrucTuyen,
            ketQuaVbDen = vbDen,
            capNhatLuc = chuoiHoacNull(q, "cap_nhat_luc")?.trim(),
        )
    }

    /**
     * Unlike so, this returns null, so a missing step count stays separate from zero.
     */
    private fun soHoacNull(o: JSONObject, k: String): Int? =
        when (val v = if (o.isNull(k)) null else o.opt(k)) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull()
            else -> null
        }

    /** Dòng tiến độ của lượt quét. */
    fun dongTienDo(t: TienTrinhQuet?, tramTrucTuyen: Boolean?): String = when {
        // For both CHO and DANG_QUET, a line from DieuPhoiQuet.dongChoLuot for the current buoc
        // takes priority.
        t != null && (t.trangThai == DANG_QUET || t.trangThai == CHO) && DieuPhoiQuet.dongChoLuot(t.buoc) != null ->
            DieuPhoiQuet.dongChoLuot(t.buoc)!!
        // CHO without that line skips this block and falls to the station-state lines below.
        t != null && t.trangThai != CHO -> when {
            t.trangThai == DANG_QUET && DieuPhoiQuet.dongDungDuLieuTuBuoc(t.buoc) != null ->
                "Đang quét… ${DieuPhoiQuet.dongDungDuLieuTuBuoc(t.buoc)}"
            t.trangThai == DANG_QUET ->
                "Đang quét…" + if (t.buoc.isNotBlank()) " bước ${t.buoc}" else ""
            t.trangThai == XONG -> "Quét xong"
            t.trangThai == LOI -> "Quét chưa xong"
            else -> "Đang quét…"
        }
        // Uses the tramTrucTuyen parameter, not the value stored in t.
        tramTrucTuyen == false -> "Máy tính đang tắt — lệnh quét sẽ chạy khi máy mở"
        else -> "Chờ máy tính nhận lệnh quét…"
    }

    /**
     * A null result or code falls to the else branch. For dang_quet and unknown codes the server's
     * loi text is preferred when it is not blank.
     */
    fun moTaLoi(k: KetQuaQuetMoi?): String = when (k?.maLoi ?: "") {
        "tram_tat" -> "Máy tính đang tắt — lệnh quét sẽ chạy khi máy mở"
        "mat_dang_nhap" -> "Máy tính chưa vào được iOffice (mất đăng nhập) — kiểm tra AWord trên máy tính"
        "chua_vao_duoc" -> "Máy tính chưa vào được iOffice (mất đăng nhập) — kiểm tra AWord trên máy tính"
        "can_captcha" -> "iOffice đòi nhập mã captcha — mở AWord trên máy tính để đăng nhập iOffice"
        "dang_quet" -> k?.loi?.takeIf { it.isNotBlank() }
            ?: "Máy tính đang bận một lượt quét khác — quét lại sau ít phút"
        "ioffice_ban" -> "Máy tính đang dùng iOffice việc khác — quét lại sau ít phút"
        else -> k?.loi?.takeIf { it.isNotBlank() } ?: "Quét chưa xong (không rõ lỗi)"
    }

    /** Dòng điều phối — chuyển cho DieuPhoiQuet. */
    fun dongDieuPhoi(k: KetQuaQuetMoi?, homNay: LocalDate) =
        k?.let { DieuPhoiQuet.dongDieuPhoi(it.boQuaIoffice, it.duLieuTu, homNay) }

    /** Có hiện nút quét lại ngay không; chế độ nâng cao và chế độ kiểm tra thì không. */
    fun coQuetLaiNgay(t: TienTrinhQuet?): Boolean {
        // Also false when DieuPhoiQuet returns no line or t has no ketQua, since dongDieuPhoi then
        // yields null.
        if (t == null || t.cheDo == CHE_DO_NANG_CAO || laKiemTra(t.cheDo)) return false
        val dc = dongDieuPhoi(t.ketQua, TgVN.homNay())
        return dc?.coNutQuetLai == true
    }

    /** Dòng kết quả: "11 văn bản mới → 3 việc mới", kể cả khi không có gì mới. */
    fun dongKetQua(k: KetQuaQuetMoi): String {
        val dong = mutableListOf<String>()
        // Example: vbMoi 11, three jobs, vbDaCo 2 gives "11 văn bản mới → 3 việc mới · 2 văn bản
        // đã có, bỏ qua". With vbMoi 0 and one job the result is "0 văn bản mới → 1 việc mới".
        dong += if (k.vbMoi == 0 && k.viecMoi.isEmpty()) {
            "Không có văn bản mới"
        } else {
            "${k.vbMoi} văn bản mới → ${k.viecMoi.size} việc mới"
        }
        if (k.vbDaCo > 0) dong += "${k.vbDaCo} văn bản đã có, bỏ qua"
        if (k.viecDaXongBoQua > 0) dong += "${k.viecDaXongBoQua} việc đã xong, bỏ qua"
        return dong.joinToString(" · ")
    }
}
