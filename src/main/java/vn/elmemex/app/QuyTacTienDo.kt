package vn.elmemex.app

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object QuyTacTienDo {
    /** Bước tiến độ (%). */
    const val BUOC = 10

    /** Trần % khi áp thao tác. */
    const val TOI_DA = 99

    /** Trần % trên thanh kéo. */
    const val TOI_DA_THANH = 90

    const val NOI_DUNG_TOI_DA = 500
    const val LOAI = "cap_nhat_tien_do"

    const val GHI_CHU_QUA_HAN = "Việc quá hạn giữ nhãn Quá hạn tới khi dời hạn"

    /**
     * No year in the stamp, only day, month and time.
     */
    private val DAU_GIO: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")

    /** Chỉ nhận "Đang làm" hoặc "Chưa làm" (đã trim); còn lại null. */
    fun chuanTt(tt: String?): String? =
        tt?.trim()?.takeIf { it == "Đang làm" || it == "Chưa làm" }

    /* ================= Việc con ================= */

    /** Việc con đang tính %: bỏ qua việc con Hủy. */
    fun viecConTinh(v: Viec): List<ViecCon> = v.viecCon.filter { it.tt != "Hủy" }

    fun coViecCon(v: Viec): Boolean = viecConTinh(v).isNotEmpty()

    /** % do việc con sinh ra; không có việc con tính đang dùng thì null. */
    fun phanTramViecCon(v: Viec): Int? {
        val tinh = viecConTinh(v).takeIf { it.isNotEmpty() } ?: return null
        val xong = tinh.count { it.xong }
        // Integer division rounds down: 2 of 3 done gives 66. The guard above keeps the size from
        // being zero.
        return xong * 100 / tinh.size
    }

    /** Mở được khi việc không tạm, không Hủy và chưa chuyển sang nơi khác. */
    fun moDuoc(v: Viec): Boolean =
        !v.laTam && v.tt != "Hủy" && v.daChuyenSang == null

    /**
     * Áp trạng thái, tiến độ và ghi chú lên một việc. Việc Hủy giữ nguyên.
     *
     * tt null = không đổi trạng thái; % nhập không áp khi việc có việc con (% tính từ con).
     */
    fun apThaoTac(v: Viec, tt: String?, tienDo: Int?, noiDung: String?, luc: String): Viec {
        // The same instance comes back, and the note is not appended either.
        if (v.tt == "Hủy") return v
        var out = v
        val ttChuan = chuanTt(tt)
        // Entered percent is clamped to 0..99, so it never reaches 100 here; 120 becomes 99 and -5
        // becomes 0.
        val tienDoMoi = tienDo?.coerceIn(0, TOI_DA)
        // Read from the incoming task, so it also decides whether the entered percent is applied
        // further down.
        val phanTram = phanTramViecCon(v)
        if (ttChuan != null) {
            // The status step runs before the entered percent, so leaving Xong without subtasks
            // ends on the entered value, or 0 when none was given.
            out = when (v.tt) {
                // Rời Xong: lấy % từ việc con, rồi % nhập, không có thì 0.
                "Xong" -> out.copy(
                    tt = ttChuan,
                    tienDo = phanTram ?: tienDoMoi ?: 0
                )
                // Việc quá hạn giữ nguyên trạng thái.
                "Quá hạn" -> out
                else -> out.copy(tt = ttChuan)
            }
        }
        // % nhập chỉ áp khi không có việc con.
        if (tienDoMoi != null && phanTram == null) out = out.copy(tienDo = tienDoMoi)
        // The note is trimmed and cut to NOI_DUNG_TOI_DA characters; a blank note adds no line.
        val ghiChu = noiDung?.trim()?.take(NOI_DUNG_TOI_DA).orEmpty()
        if (ghiChu.isNotEmpty()) {
            val dong = dongGhiChu(ghiChu, tienDoMoi, luc)
            out = out.copy(ghiChu = when {
                // A blank existing note is replaced; otherwise trailing whitespace is dropped
                // before the new line is joined.
                out.ghiChu.isBlank() -> dong
                else -> out.ghiChu.trimEnd() + "\n" + dong
            })
        }
        return out
    }

    /** "[07/05 10:30] Tiến độ: ... (80%)". */
    fun dongGhiChu(noiDung: String, tienDo: Int?, luc: String): String {
        // When TgVN.docIso gives null, the current time is stamped instead, shown in the TgVN.MUI
        // zone.
        val t = DAU_GIO.format(
            Instant.ofEpochMilli(TgVN.docIso(luc) ?: System.currentTimeMillis()).atZone(TgVN.MUI)
        )
        val pct = tienDo?.let { " ($it%)" }.orEmpty()
        return "[$t] Tiến độ: ${noiDung.trim()}$pct"
    }

    /** Lựa chọn trạng thái (giá trị, nhãn): việc Xong thì mở lại, còn lại Chưa làm/Đang làm. */
    fun luaChonTt(v: Viec): List<Pair<String, String>> =
        if (v.tt == "Xong") listOf("Đang làm" to "Mở lại — Đang làm", "Chưa làm" to "Mở lại — Chưa làm")
        else listOf("Chưa làm" to "Chưa làm", "Đang làm" to "Đang làm")

    /**
     * Trạng thái mặc định: Đang làm/Chưa làm giữ nguyên; Quá hạn thì Đang làm nếu đã có %
     * hoặc có việc con xong, không thì Chưa làm; còn lại null.
     */
    fun ttBanDau(v: Viec): String? = when (v.tt) {
        "Đang làm", "Chưa làm" -> v.tt
        "Quá hạn" -> if (v.tienDo > 0 || v.viecCon.any { it.xong }) "Đang làm" else "Chưa làm"
        else -> null
    }

    /** % về bội 10 gần nhất, trong khoảng 0..90. */
    fun lamTron(p: Int): Int = ((p.coerceIn(0, 100) + 5) / BUOC * BUOC).coerceIn(0, TOI_DA_THANH)

    /** % mặc định trên thanh kéo: việc Xong là 0, còn lại làm tròn tiến độ hiện có. */
    fun tienDoBanDau(v: Viec): Int =
        if (v.tt == "Xong") 0 else lamTron(v.tienDo)

    /**
     * Trạng thái suy ra khi kéo thanh tiến độ: việc Xong kéo khác mặc định thì thành "Đang làm"
     * (không đổi thì null); việc Chưa làm kéo lên trên 0 thành "Đang làm"; còn lại là trạng thái mặc định.
     */
    fun ttTuKeo(v: Viec, tienDoMoi: Int): String? =
        if (v.tt == "Xong") { if (tienDoMoi == tienDoBanDau(v)) null else "Đang làm" }
        else if (ttBanDau(v) == "Chưa làm" && tienDoMoi > 0) "Đang làm"
        else ttBanDau(v)

    /** Cái gì bằng giá trị mặc định thì coi như không đổi (null). */
    fun thayDoi(v: Viec, ttChon: String?, tienDoChon: Int?, noiDung: String?): ThayDoiTienDo {
        // A status equal to the default, or one chuanTt rejects, counts as unchanged.
        val ttMoi = chuanTt(ttChon)?.takeIf { it != ttBanDau(v) }
        val tdMac = tienDoBanDau(v)
        // With counting subtasks the slider value is dropped; otherwise it is capped at 90, so 95
        // becomes 90 and equals a default of 90, giving null.
        val tdMoi = if (coViecCon(v) || tienDoChon == null) null
                    else tienDoChon.coerceIn(0, TOI_DA_THANH).takeIf { it != tdMac }
        val nd = noiDung?.trim()?.take(NOI_DUNG_TOI_DA)?.takeIf { it.isNotBlank() }
        return ThayDoiTienDo(ttMoi, tdMoi, nd)
    }

    /** Dòng mô tả số việc con đã xong trên tổng việc con đang tính %. */
    fun dongViecCon(v: Viec): String {
        val tinh = viecConTinh(v)
        val xong = tinh.count { it.xong }
        val tong = tinh.size
        return "Tiến độ tính theo việc con $xong/$tong"
    }

    /** Ghi chú khi việc đang quá hạn; không quá hạn thì null. */
    fun ghiChuQuaHan(v: Viec, homNay: LocalDate): String? =
        if (QuyTacGiaoDien.laQuaHan(v, homNay))
            GHI_CHU_QUA_HAN else null

    /* ================= Mô tả thao tác ================= */

    fun moTa(t: ThaoTac): String {
        val bits = listOfNotNull(
            t.tt?.takeIf { it.isNotBlank() },
            t.tienDo?.let { "$it%" },
            t.noiDung?.trim()?.takeIf { it.isNotBlank() }?.let {
                // Longer than 30 characters becomes 29 plus the ellipsis, 30 in total.
                if (it.length > 30) it.take(29) + "…" else it
            }
        )
        // With no parts the joined text is empty, so "(không đổi)" shows.
        return "Tiến độ: " + bits.joinToString(" · ").ifBlank { "(không đổi)" }
    }

    /* ================= Ghép xử lý đến ================= */

    // Bỏ khoảng trắng và viết thường để cách gõ số hiệu không làm lệch khi ghép.
    fun chuanSo(s: String): String = s.filter { !it.isWhitespace() }.lowercase()

    /** Ghép mỗi xử lý đến vào chỉ số văn bản giao có cùng số hiệu (đã chuẩn hoá); số hiệu trùng
     *  thì lấy văn bản đầu tiên. Số hiệu rỗng hoặc không khớp thì vào danh sách không khớp. */
    fun ghepXuLyDen(vbGiao: List<VbGiao>, ds: List<XuLyDen>): GhepXuLyDen {
        val bang = HashMap<String, Int>()
        // putIfAbsent keeps the first index for a repeated number; numbers that normalize to empty
        // are never indexed.
        vbGiao.forEachIndexed { i, f -> chuanSo(f.so).takeIf { it.isNotEmpty() }?.let { bang.putIfAbsent(it, i) } }
        // Insertion order keeps matched documents in order of first match.
        val khop = LinkedHashMap<Int, MutableList<XuLyDen>>()
        val khongKhop = mutableListOf<XuLyDen>()
        for (x in ds) {
            val k = chuanSo(x.so).takeIf { it.isNotEmpty() }?.let { bang[it] }
            if (k == null) khongKhop.add(x) else khop.getOrPut(k) { mutableListOf() }.add(x)
        }
        return GhepXuLyDen(khop, khongKhop)
    }

    /** Dòng hiển thị; có số hiệu thì đặt trước dạng "số: dòng". */
    fun dongLe(x: XuLyDen): String =
        if (x.so.isBlank()) x.dongHien else "${x.so}: ${x.dongHien}"
}
