package vn.elmemex.app

import org.json.JSONObject

/**
 * QUY TẮC THUẦN cho luồng "trình" (trình lên iOffice). Tách khỏi QuyTacLenh.
 *
 * Trình CHỈ khi người dùng chọn, nút chính theo vòng đời lệnh.
 *
 * MỌI hàm là pure function (không Android, không IO).
 */
object QuyTacTrinh {

    /** Phản hồi cấu hình trình: 2xx → đọc cấu hình; 400/403/404/405/410 → tắt; còn lại → null. */
    fun docPhanHoi(ma: Int, than: String): CauHinhTrinh? = when {
        // A 2xx reply whose body is not valid JSON gives null, the same as an unrecognised status,
        // not TAT.
        ma in 200..299 -> try { CauHinhTrinh.tuJson(JSONObject(than)) } catch (e: Exception) { null }
        // Only these statuses switch the trình step off; any other non-2xx status gives null.
        ma == 404 || ma == 400 || ma == 403 || ma == 405 || ma == 410 -> CauHinhTrinh.TAT
        else -> null
    }

    // ── Trạng thái phía máy / computed ────────────────────────────────────
    /** Lỗi sinh TỪ trình: trạng thái "loi" và còn thông tin trình. */
    fun loiTrinh(l: LenhXuLy): Boolean = l.trangThai == "loi" && l.trinh != null

    /** Thử trình lại được: lỗi trình, thuLai khác "khong" và chưa có dự thảo VB đi. */
    fun thuLaiDuoc(l: LenhXuLy): Boolean {
        val t = l.trinh ?: return false
        // Once a draft id exists in docIdVbDi, retrying is refused so a second draft is not
        // created on iOffice.
        return loiTrinh(l) && t.thuLai != "khong" && t.docIdVbDi.isBlank()
    }

    /** Chưa rõ đã tạo dự thảo trên iOffice hay chưa → cần kiểm trước khi thử lại. */
    fun canKiemIOffice(l: LenhXuLy): Boolean =
        l.trinh?.let { it.thuLai == "can_kiem_ioffice" || it.chuaRo } ?: false

    // ── Nút chính ─────────────────────────────────────────────────────────

    /**
     * Nút chính trên thẻ theo vòng đời:
     *   • chờ duyệt  → DUYET
     *   • đã duyệt   → TRINH      (khi bước trình bật)
     *   • lỗi trình thử lại được → THU_TRINH (khi bước trình bật)
     *   • còn lại    → không có nút chính
     */
    enum class NutChinh(val chu: String) { DUYET("✓ Duyệt"), TRINH("➤ Trình"), THU_TRINH("↻ Thử trình lại") }

    /**
     * Order matters: cho_duyet gets DUYET even when bat is false; only the later buttons depend on
     * bat.
     */
    fun nutChinh(l: LenhXuLy, bat: Boolean): NutChinh? {
        if (l.trangThai == "cho_duyet") return NutChinh.DUYET
        if (!bat) return null
        if (l.trangThai == "da_duyet") return NutChinh.TRINH
        if (thuLaiDuoc(l)) return NutChinh.THU_TRINH
        return null
    }

    /** Loại hộp thoại khi bấm trình. */
    enum class Hop { DUYET_VA_TRINH, TRINH, THU_LAI, CHUA_BAT, KHONG_TRINH_DUOC }

    /**
     * Same state order as nutChinh; a trình-able state with the step off gives CHUA_BAT, and
     * anything else gives KHONG_TRINH_DUOC.
     */
    fun hopKhiNoi(l: LenhXuLy, bat: Boolean): Hop = when {
        l.trangThai == "cho_duyet" ->
            if (bat) Hop.DUYET_VA_TRINH else Hop.CHUA_BAT
        l.trangThai == "da_duyet" ->
            if (bat) Hop.TRINH else Hop.CHUA_BAT
        thuLaiDuoc(l) ->
            if (bat) Hop.THU_LAI else Hop.CHUA_BAT
        else -> Hop.KHONG_TRINH_DUOC
    }

    // ── Ứng viên + con trỏ trình ──────────────────────────────────────────

    fun coTheTrinh(l: LenhXuLy): Boolean =
        l.trangThai == "cho_duyet" || l.trangThai == "da_duyet" || thuLaiDuoc(l)

    /**
     * Keeps the input order.
     */
    fun ungVienTrinh(ds: List<LenhXuLy>): List<LenhXuLy> = ds.filter(::coTheTrinh)

    /** Lệnh đích cho yêu cầu trình: theo số lệnh, rồi theo số VB, không có thì mọi ứng viên. */
    fun timLenhNoi(ds: List<LenhXuLy>, soLenh: String, soVb: String): List<LenhXuLy> {
        // An explicit số lệnh is matched on id alone, without the candidate filter.
        if (soLenh.isNotBlank()) return ds.filter { it.id == soLenh }   // đối soát id CHÍNH XÁC
        if (soVb.isBlank()) return ungVienTrinh(ds)
        // Only candidates with a số VB can match. If nothing matches and soVb is all digits, it is
        // matched as an id with leading zeros dropped, again without the candidate filter: "0042"
        // finds id "42".
        val khop = ds.filter { coTheTrinh(it) && it.soVb.isNotBlank() && PhanTichLenh.khopSoVb(soVb, it.soVb) }
        // Không khớp số VB mà chỉ toàn chữ số → coi là id lệnh (bỏ số 0 đầu)
        if (khop.isEmpty() && soVb.all { it.isDigit() }) return ds.filter { it.id == soVb.trimStart('0') }
        return khop
    }

    // ── Danh sách: mặc định mở lệnh nào ───────────────────────────────────

    /** Lệnh đã ở giai đoạn trình: đang trình, đã trình, hoặc lỗi trình. */
    fun laLenhTrinh(l: LenhXuLy): Boolean =
        l.trangThai == "dang_trinh" || l.trangThai == "da_trinh" || loiTrinh(l)

    /**
     * Lệnh mở mặc định: nếu ưu tiên trình thì lệnh đầu tiên ở giai đoạn trình;
     * không có thì lệnh chờ duyệt đầu tiên, rồi lệnh đầu danh sách.
     */
    fun chonMacDinh(ds: List<LenhXuLy>, uuTienTrinh: Boolean): LenhXuLy? {
        if (uuTienTrinh) {
            // The first command in list order that is đang trình, đã trình or a trình error wins.
            ds.firstOrNull { laLenhTrinh(it) }?.let { return it }
        }
        // Otherwise the first command from QuyTacLenh.choDuyet, then the head of the list; null
        // only for an empty list.
        return QuyTacLenh.choDuyet(ds).firstOrNull() ?: ds.firstOrNull()
    }

    // ── Bước tiến trình & nhãn ────────────────────────────────────────────

    /** Tên bước cho NGƯỜI DÙNG đọc. "" ⇒ chưa có trình. Ưu tiên tên đã lưu; rỗng→cấu hình; rỗng→mã bước. */
    fun tenBuoc(l: LenhXuLy, ch: CauHinhTrinh?): String {
        val t = l.trinh ?: return ""
        // A blank stored name falls back to the config name, then to the raw step code.
        return t.tenBuoc.ifBlank { ch?.tenBuoc(t.buoc).orEmpty() }.ifBlank { t.buoc }
    }

    /** Câu "đã làm" cho bước: bước bắt đầu bằng chuyển/gửi/trình thì ghép thẳng, còn lại "Đã trình: ...". */
    fun daLamBuoc(tenBuoc: String): String {
        val buoc = tenBuoc.trim()
        if (buoc.isBlank()) return "Đã trình trên iOffice"                   // chưa biết bước → không rỗng
        // The first word is compared after PhanTichLenh.boDau, so "Chuyển lãnh đạo" gives "Đã
        // chuyển lãnh đạo", while "Ký nháy" gives "Đã trình: Ký nháy".
        return when (PhanTichLenh.boDau(buoc.substringBefore(' '))) {
            "chuyen", "gui", "trinh" -> "Đã ${buoc.substringBefore(' ').lowercase()}${buoc.substring(buoc.substringBefore(' ').length)}"
            else -> "Đã trình: $buoc"
        }
    }

    /** Nhãn hiện trên thẻ theo vòng đời trình. */
    fun nhanDay(l: LenhXuLy, ch: CauHinhTrinh?): String = when (l.trangThai) {
        "loi" -> if (loiTrinh(l)) "Trình chưa xong" else l.nhan
        "dang_trinh" -> "Đang trình trên iOffice…"
        "da_trinh" -> daLamBuoc(tenBuoc(l, ch)) +
            (l.trinh?.docIdVbDi?.takeIf { it.isNotBlank() }?.let { " — dự thảo số $it" } ?: "")
        else -> l.nhan
    }

    /** Dòng hướng dẫn dưới thẻ, gợi ý hành động tiếp theo. */
    fun huongDan(l: LenhXuLy, bat: Boolean): String? {
        val vbdi = l.trinh?.docIdVbDi.orEmpty()
        return when {
            l.trangThai == "cho_duyet" && bat ->
                "Xem tệp, nghe tóm tắt rồi bấm Duyệt — chọn trình luôn lên iOffice hoặc chỉ duyệt."
            l.trangThai == "da_duyet" && bat ->
                "Đã duyệt — bấm Trình để thư ký đưa dự thảo lên iOffice."
            l.trangThai == "da_duyet" ->
                "Đã duyệt. Bước trình iOffice chưa bật — bạn tự đưa dự thảo lên iOffice."
            l.trangThai == "dang_trinh" ->
                "Thư ký đang tạo dự thảo VB đi và trình trên iOffice — xong sẽ báo."
            l.trangThai == "da_trinh" -> {
                // A blank recipient name leaves out the " cho ..." part.
                val ai = l.trinh?.nguoi?.takeIf { it.isNotBlank() }?.let { " cho $it" }.orEmpty()
                "Đã trình$ai — theo dõi ở Tiến trình iOffice của việc. Ký số, phát hành do người có thẩm quyền."
            }
            // Đã có dự thảo trên iOffice → trình tiếp ở đó, không tạo lại.
            loiTrinh(l) && vbdi.isNotBlank() ->
                "Đã tạo dự thảo số $vbdi trên iOffice nhưng chưa trình xong — vào iOffice › VB đi cần xử lý để trình tiếp (không tạo lại để tránh trùng)."
            // Branch order matters: a known draft comes first, then a non-retryable error whatever
            // bat is; the check-iOffice hint shows only when the step is on.
            loiTrinh(l) && !thuLaiDuoc(l) ->
                "Trình chưa xong — vào iOffice › VB đi cần xử lý để kiểm và trình tiếp, hoặc Soạn lại / Hủy."
            // Chưa rõ đã có dự thảo hay chưa → kiểm trước khi thử lại.
            loiTrinh(l) && bat && canKiemIOffice(l) ->
                "Trình chưa xong, CHƯA RÕ đã tạo dự thảo trên iOffice chưa — kiểm iOffice › VB đi cần xử lý trước; không có thì bấm Thử trình lại."
            loiTrinh(l) && bat ->
                "Trình chưa xong (dòng đỏ). Bấm Thử trình lại — hoặc Soạn lại / Hủy."
            loiTrinh(l) ->
                "Trình chưa xong. Bước trình iOffice đang tắt — bạn tự đưa dự thảo lên iOffice."
            else -> QuyTacLamTiep.huongDan(l) ?: QuyTacLenh.huongDan(l.trangThai)
        }
    }

    // ── Phiếu trình + xác nhận ────────────────────────────────────────────

    /** Lỗi kiểm phiếu trình hoặc null. */
    fun kiem(y: YeuCauTrinh): String? = when {
        // Lengths are checked after trimming, so a one-letter name is rejected; the limits match
        // NGUOI_TOI_DA and Y_KIEN_TOI_DA.
        y.buoc.isBlank() -> "Chọn bước trình"
        y.nguoi.trim().length < 2 -> "Ghi họ tên người nhận trình"
        y.nguoi.trim().length > NGUOI_TOI_DA -> "Tên người nhận dài quá"
        y.yKienTrinh.trim().length > Y_KIEN_TOI_DA -> "Ý kiến trình dài quá 2000 ký tự"
        else -> null
    }

    /** Câu xác nhận trước khi trình thật. */
    fun cauXacNhan(y: YeuCauTrinh, tenBuoc: String): String =
        "Trình thật lên iOffice cho ${y.nguoi.trim()} — ${tenBuoc.ifBlank { y.buoc }}?"

    // ── Thân gửi máy ──────────────────────────────────────────────────────

    /** Thân duyệt. Chỉ đính "trinh" KHI quyết định là duyệt. */
    fun thanDuyet(quyetDinh: String, yKien: String?, trinh: YeuCauTrinh? = null): JSONObject =
        JSONObject()
            .put("quyet_dinh", quyetDinh)
            .apply { yKien?.trim()?.takeIf { it.isNotBlank() }?.let { put("y_kien", it) } }
            .apply { if (trinh != null && quyetDinh == "duyet") put("trinh", trinh.toJson()) }

    /** Thân trình; đánh dấu đã kiểm iOffice khi cần. */
    fun thanTrinh(y: YeuCauTrinh, daKiem: Boolean = false): JSONObject =
        JSONObject().put("trinh", y.toJson())
            .apply { if (daKiem) put("da_kiem_ioffice", true) }

    /**
     * Đường dẫn xem ảnh trình. Chỉ tin url nằm DƯỚI /api/lenh/{id}/, không có "..", "//",
     * "\" hay khoảng trắng. Mọi trường hợp khác tự dựng.
     */
    fun duongDanAnh(lenhId: String, a: AnhTrinh, maHoa: (String) -> String = { it }): String {
        // The prefix uses the id after maHoa, so a given url must carry the id in the same form.
        val goc = "/api/lenh/${maHoa(lenhId)}/"
        val u = a.url?.trim().orEmpty()
        // Something must follow the prefix; otherwise a path is built, e.g. id "12", stt 3, not
        // tuTep gives "/api/lenh/12/anh-trinh/3".
        val hopLe = u.startsWith(goc) && u.length > goc.length &&
            ".." !in u && "//" !in u && '\\' !in u && u.none { it.isWhitespace() }
        return if (hopLe) u else goc + (if (a.tuTep) "tep/" else "anh-trinh/") + a.stt
    }

    // ── Bước đã làm ───────────────────────────────────────────────────────
    /** Tên hiển thị của mã bước đã làm; mã lạ thì thay "_" bằng dấu cách và viết hoa chữ đầu. */
    fun tenBuocDaLam(ma: String): String = when (ma) {
        "dang_nhap" -> "Đăng nhập"; "tao_ban_ghi" -> "Tạo bản ghi"
        "luu" -> "Lưu"; "trinh" -> "Trình"; "dinh_kem" -> "Đính kèm tệp"
        "dien_form" -> "Điền thông tin"
        else -> ma.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** Có chuỗi nào là tin về trình ("đã trình ...", "trình chưa xong", "chưa trình được"). */
    fun laTinTrinh(vararg chu: String?): Boolean =
        chu.any { c ->
            val s = PhanTichLenh.chuanHoa(c.orEmpty())
            // Text is matched after PhanTichLenh.chuanHoa; "da trinh" inside a sentence only
            // counts alongside "du thao" or "ioffice".
            s.startsWith("da trinh") || s.startsWith("trinh chua xong") ||
            Regex("""\b(trinh chua xong|chua trinh duoc)\b""").containsMatchIn(s) ||
                (Regex("""\bda trinh\b""").containsMatchIn(s) &&
                 (Regex("""\bdu thao\b""").containsMatchIn(s) || s.contains("ioffice")))
        }

    /** Còn hạn: đã có mốc và chưa quá DEM_MS tính từ mốc. */
    const val DEM_MS = 10 * 60_000L
    /**
     * A mark of 0 or less means none; a mark later than bayGio fails. With DEM_MS = 600000, a gap
     * of 599999 ms is still valid and 600000 ms is not.
     */
    fun conHan(luc: Long, bayGio: Long): Boolean =
        luc > 0 && bayGio - luc in 0 until DEM_MS

    /** Giới hạn độ dài ý kiến trình và tên người nhận. */
    const val Y_KIEN_TOI_DA = 2000
    const val NGUOI_TOI_DA = 100
}
