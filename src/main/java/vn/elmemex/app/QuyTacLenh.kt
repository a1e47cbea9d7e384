package vn.elmemex.app

import org.json.JSONObject

/**
 * Quy tắc cho lệnh gửi thư ký: trạng thái lệnh và nhãn tiếng Việt, dựng gói JSON ra lệnh,
 * đọc phản hồi máy chủ thành [LenhXuLy], và dựng dòng hiển thị cho danh sách việc.
 */
object QuyTacLenh {

    const val MOI = "moi"
    const val CHO_DUYET = "cho_duyet"
    const val DANG_LAM = "dang_lam"
    const val SUA = "sua"
    const val DANG_TRINH = "dang_trinh"
    const val DA_TRINH = "da_trinh"
    const val DA_DUYET = "da_duyet"
    const val LOI = "loi"
    const val HUY = "huy"

    /** Loại thao tác gửi lệnh cho thư ký. */
    const val LOAI_THAO_TAC = "ra_lenh"

    /** Giới hạn độ dài yêu cầu (sau khi bỏ khoảng trắng hai đầu). */
    const val YEU_CAU_TOI_THIEU = 4
    const val YEU_CAU_TOI_DA = 4000

    /** Các nút quyết định trên một lệnh. */
    enum class Nut {
        DUYET, SUA, HUY
    }

    /** Loại kết quả: mã gửi lên máy chủ → nhãn hiển thị. */
    val LOAI_KET_QUA = listOf(
        "cong_van" to "Công văn", "bao_cao" to "Báo cáo", "ke_hoach" to "Kế hoạch",
        "gop_y" to "Góp ý", "to_trinh" to "Tờ trình", "quyet_dinh" to "Quyết định",
        "khac" to "Khác",
    )

    /** Đoán loại kết quả từ câu lệnh đã chuẩn hoá; loại nào xuất hiện sớm nhất thì thắng,
     *  không khớp loại nào thì trả chuỗi rỗng. */
    fun doanLoai(yeuCau: String): String {
        // The patterns are lowercase without diacritics, so they only match text in the form
        // chuanHoa returns.
        val s = PhanTichLenh.chuanHoa(yeuCau)
        val moc = listOf(
            "cong_van" to """\b(cong van|cv)\b""", "bao_cao" to """\bbao cao\b""",
            "ke_hoach" to """\bke hoach\b""", "gop_y" to """\bgop y\b""",
            "to_trinh" to """\bto trinh\b""", "quyet_dinh" to """\bquyet dinh\b""",
        )
        // Each type contributes the index of its first match, and the lowest index wins. For
        // example, "bao cao ke hoach" gives bao_cao at 0 and ke_hoach at 8, so bao_cao wins.
        // "khac" is never guessed.
        return moc.mapNotNull { (ma, dt) -> Regex(dt).find(s)?.let { Pair(it.range.first, ma) } }
            .minByOrNull { it.first }?.second ?: ""
    }

    /** Mã có nằm trong [LOAI_KET_QUA] không. */
    fun laLoaiHopLe(ma: String?): Boolean = ma != null && LOAI_KET_QUA.any { it.first == ma }

    fun tenLoai(ma: String) = LOAI_KET_QUA.firstOrNull { it.first == ma }?.second.orEmpty()

    enum class Mau { XAM, VANG, NHAN, XANH, DO, MO }

    /**
     * An unknown code like "tam_dung" becomes "Tam dung".
     */
    fun nhan(tt: String) = when (tt) {
        MOI -> "Mới gửi"
        DANG_LAM -> "Đang soạn"
        CHO_DUYET -> "Chờ duyệt"
        SUA -> "Yêu cầu sửa"
        DA_DUYET -> "Đã duyệt"
        DANG_TRINH -> "Đang trình"
        DA_TRINH -> "Đã trình"
        HUY -> "Đã hủy"
        LOI -> "Lỗi"
        "" -> "Chưa rõ"
        else -> tt.replace('_', ' ').replaceFirstChar(Char::uppercase)
    }

    fun mau(tt: String) = when (tt) {
        MOI -> Mau.XAM
        DANG_LAM -> Mau.VANG
        CHO_DUYET -> Mau.NHAN
        SUA -> Mau.VANG
        DANG_TRINH -> Mau.VANG
        DA_DUYET, DA_TRINH -> Mau.XANH
        LOI -> Mau.DO
        HUY -> Mau.MO
        else -> Mau.XAM
    }

    /** Dòng hướng dẫn theo trạng thái lệnh. */
    fun huongDan(tt: String) = when (tt) {
        MOI -> "Lệnh đã tới máy chủ, chờ máy tính nhận (máy tính phải bật)."
        DANG_LAM -> "Thư ký đang soạn trên máy tính — xong sẽ báo và đọc to. " +
            "Cần thêm gì thì gửi ở ô dưới, thư ký làm tiếp sau."
        CHO_DUYET -> "Xem tệp rồi bấm Duyệt — hoặc Yêu cầu sửa / làm tiếp."
        SUA -> "Đã gửi ý kiến sửa — thư ký đang soạn lại."
        DANG_TRINH -> "Thư ký đang trình trên iOffice."
        DA_TRINH -> "Đã trình trên iOffice — theo dõi ở Tiến trình iOffice của việc."
        DA_DUYET -> "Đã duyệt — thư ký chuẩn bị đưa lên iOffice."
        HUY -> "Lệnh đã hủy."
        LOI -> "Thư ký báo lỗi (dòng đỏ). Bấm Làm lại, hoặc Hủy."
        else -> "Kéo xuống để tải lại trạng thái."
    }

    /** Lệnh còn đang mở (chưa xong phần soạn/duyệt). */
    fun dangMo(tt: String) = tt == MOI || tt == DANG_LAM || tt == CHO_DUYET || tt == SUA

    /** Lệnh đã khép: đã trình hoặc đã hủy. */
    fun daKhep(tt: String) = tt == DA_TRINH || tt == HUY

    /** Nút được hiện ở mỗi trạng thái. */
    fun nutHopLe(tt: String) = when (tt) {
        CHO_DUYET -> setOf(Nut.DUYET, Nut.SUA, Nut.HUY)
        SUA, DANG_LAM, MOI -> setOf(Nut.HUY)
        LOI -> setOf(Nut.SUA, Nut.HUY)
        else -> emptySet()
    }

    /**
     * True only for CHO_DUYET.
     */
    fun duocDuyet(tt: String) = Nut.DUYET in nutHopLe(tt)

    /** Chỉ lúc chờ duyệt mới cần ý kiến. */
    fun canYKien(tt: String) = tt == CHO_DUYET

    /** Kiểm yêu cầu trước khi gửi; trả thông báo lỗi, hoặc null nếu hợp lệ. */
    fun kiemYeuCau(s: String): String? {
        // Length is counted in UTF-16 chars after trimming both ends, so "  abc  " counts as 3 and
        // is rejected.
        val t = s.trim()
        return when {
            t.isBlank() -> "Nhập hoặc nói yêu cầu cho thư ký"
            t.length < YEU_CAU_TOI_THIEU -> "Yêu cầu quá ngắn — nói rõ cần soạn gì"
            // The message repeats the 4000 limit as text, so change it together with
            // YEU_CAU_TOI_DA.
            t.length > YEU_CAU_TOI_DA -> "Yêu cầu dài quá 4000 ký tự"
            else -> null
        }
    }

    /**
     * Dựng gói JSON ra lệnh. [so] chỉ được gửi khi không có cả [maViec] lẫn [docId];
     * loại kết quả, mã mẫu và model chỉ được gửi khi hợp lệ.
     */
    fun thanRaLenh(
        maViec: String?,
        docId: String?,
        yeuCau: String,
        loaiKetQua: String?,
        so: String? = null, mauId: String? = null, model: String? = null,
    ): JSONObject {
        val m = JSONObject()
        if (!maViec.isNullOrBlank()) m.put("ma_viec", maViec.trim())
        if (!docId.isNullOrBlank()) m.put("doc_id", docId.trim())
        // "so" is a fallback key that is sent only when neither id is given. With maViec "A1" and
        // so "12", only ma_viec is sent.
        if (maViec.isNullOrBlank() && docId.isNullOrBlank() && !so.isNullOrBlank()) m.put("so", so.trim())
        // Cắt yêu cầu ở giới hạn tối đa.
        m.put("yeu_cau", yeuCau.trim().take(YEU_CAU_TOI_DA))
        if (laLoaiHopLe(loaiKetQua)) m.put("loai_ket_qua", loaiKetQua)
        mauId?.trim()?.takeIf { it.matches(MAU_MAU_ID) }?.let { m.put("mau_id", it) }
        model?.trim()?.takeIf { it.isNotEmpty() && it.matches(MAU_MODEL) }?.let { m.put("model", it) }
        return m
    }

    /** Mã văn bản đầu tiên khác rỗng trong các văn bản giao của việc. */
    fun docIdCuaViec(v: Viec): String? = v.vbGiao.firstOrNull { !it.docId.isNullOrBlank() }?.docId

    // ── Đọc JSON từ máy chủ
    fun docDs(o: JSONObject?): List<LenhXuLy> {
        // "lenh" is preferred over "ds". A null object or one with neither key gives an empty
        // list, and entries that are not objects or that tuJson rejects are skipped.
        val lenh = o?.optJSONArray("lenh") ?: o?.optJSONArray("ds") ?: return emptyList()
        return (0 until lenh.length()).mapNotNull { LenhXuLy.tuJson(lenh.optJSONObject(it)) }
    }

    /** Một lệnh: lấy từ khoá `lenh` nếu có, không thì đọc thẳng đối tượng. */
    fun docMot(o: JSONObject?): LenhXuLy? = o?.let { LenhXuLy.tuJson(it.optJSONObject("lenh") ?: it) }

    /** Lệnh có mốc `lucHien` muộn nhất; mốc không đọc được tính là 0. */
    fun moiNhat(vararg ds: LenhXuLy?): LenhXuLy? =
        ds.filterNotNull().maxByOrNull { TgVN.docIso(it.lucHien) ?: 0L }

    fun choDuyet(ds: List<LenhXuLy>) = ds.filter { it.trangThai == CHO_DUYET }

    /** Một dòng việc: mô tả trạng thái + giờ ngắn + yêu cầu (cắt ở 48 ký tự). */
    fun dongViec(l: LenhXuLy, homNay: java.time.LocalDate): String {
        val dau = when (l.trangThai) {
            CHO_DUYET -> "Thư ký: dự thảo chờ bạn duyệt"
            DANG_TRINH -> "Thư ký đang trình trên iOffice"
            DA_TRINH -> "Thư ký: đã trình iOffice"
            MOI -> "Thư ký: đã nhận lệnh, chờ máy tính"
            DANG_LAM -> QuyTacLamTiep.soDangLam(l)?.let { "Thư ký đang làm tiếp $it yêu cầu" }
                ?: "Thư ký đang soạn"
            SUA -> QuyTacLamTiep.soDangLam(l)?.let { "Thư ký đang làm tiếp $it yêu cầu" }
                ?: "Thư ký: đang sửa theo ý kiến"
            // On LOI, a non-null trinh means the failure happened during submission.
            LOI -> if (l.trinh != null) "Thư ký: trình iOffice chưa xong" else "Thư ký báo lỗi"
            else -> "Lệnh thư ký: ${l.nhan.lowercase()}"
        }
        val gio = gioNgan(l.lucHien, homNay)
        // The result is at most 48 chars. A 60-char request becomes its first 47 chars, trailing
        // spaces removed, plus "…".
        val yc = l.yeuCau.let { if (it.length > 48) it.take(47).trimEnd() + "…" else it }
        // A blank request leaves only the status part, with no " · " separator.
        return listOfNotNull(dau + (gio?.let { " $it" }.orEmpty()), yc.takeIf { it.isNotBlank() })
            .joinToString(" · ")
    }

    /** Giờ ngắn "HH:mm", thêm " dd/MM" nếu khác ngày [homNay]. Không đọc được mốc ISO thì
     *  lấy cụm giờ đầu tiên tìm thấy trong chuỗi. */
    fun gioNgan(luc: String?, homNay: java.time.LocalDate): String? {
        TgVN.docIso(luc)?.let { ms ->
            val z = java.time.Instant.ofEpochMilli(ms).atZone(TgVN.MUI)
            val hhmm = "%02d:%02d".format(z.hour, z.minute)
            // The time is shown in zone TgVN.MUI. The same day gives "08:05", and another day
            // gives "08:05 03/11".
            return hhmm + if (z.toLocalDate() == homNay) "" else " %02d/%02d".format(z.dayOfMonth, z.monthValue)
        }
        // The fallback returns the raw match without padding, so "lúc 9:30" gives "9:30". It
        // returns null when nothing matches.
        return luc?.let { Regex("""(\d{1,2}):(\d{2})""").find(it)?.value }
    }

    /** Vân tay tệp: mã băm 8 chữ số hex của id, lần, cập nhật của lệnh và stt, tên,
     *  kích thước của tệp. */
    fun vanTayTep(l: LenhXuLy, t: TepLenh): String =
        "%08x".format(
            listOf(l.id, l.lan?.toString().orEmpty(), l.capNhat.orEmpty(), t.stt.toString(), t.ten, t.kichThuoc.toString())
                .joinToString("|").hashCode()
        )

    /**
     * Both patterns are anchored to the whole value. A model may contain ':' and be up to 80
     * chars, while mau_id allows no ':' and at most 40. A value that fails its pattern is silently
     * left out of the packet.
     */
    private val MAU_MODEL = Regex("^[A-Za-z0-9._:-]{1,80}$")
    private val MAU_MAU_ID = Regex("^[A-Za-z0-9_.-]{1,40}$")
}
