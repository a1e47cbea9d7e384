package vn.elmemex.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Soạn tin nhắc việc: chọn người nhận từ đầu mối/phối hợp, ghi ngày bằng số
 * và kèm các việc con còn chưa xong.
 */
object SoanTin {

    private const val TOI_DA_VIEC_CON = 4

    private val TOI = setOf("", "")
    private val VAI_CUOI = listOf("", "", "", "")
    private val TIEN_TO_BO = listOf("", "", "", "", "")
    private val DON_VI = listOf("phong ", "cac phong", "", "van phong", "", "", "ubnd", "", "trung tam", "truong thpt", "truong thcs", "truong tieu hoc", "", "", "truong cao dang", "cac truong", "cong an", "", "", "", "")

    private fun boDau(s: String) = PhanTichLenh.boDau(s)

    private fun lamSach(text: String): String {
        var s = text.replace(Regex(""), " ").replace(Regex(""), " ").trim()
        var dang = true
        // Lặp cho đến khi không còn bỏ được đuôi hay tiền tố nào nữa
        while (dang) {
            dang = false
            for (vc in VAI_CUOI) { if (boDau(s).endsWith(" " + boDau(vc)) && s.length > vc.length + 1) { s = s.substring(0, s.length - vc.length).trim(); dang = true } }
            for (tt in TIEN_TO_BO) { if (boDau(s).startsWith(boDau(tt)) && s.length > tt.length) { s = s.substring(tt.length).trim(); dang = true } }
        }
        return s.trim(*charArrayOf())
    }

    /** Các "từ" ta nhận là của CHÍNH người này (để không đưa vào người nhận). */
    fun tapToi(tenGoi: String, hoTen: String): Set<String> {
        val s = HashSet(TOI)
        for (t in listOf(tenGoi, hoTen)) {
            val bx = boDau(t).replace(Regex(""), " ").trim()
            if (bx.isNotBlank()) { s.add(bx); s.add("" + bx) }
        }
        // phần cuối của họ tên cũng được tính là của mình
        boDau(hoTen).trim().split(Regex("")).lastOrNull()?.takeIf { it.isNotBlank() }?.let { s.add(it) }
        return s
    }

    /** Tách chuỗi thành danh sách tên đã làm sạch, bỏ các tên thuộc về chính người nhắn. */
    fun cacTen(chuoi: String, tenGoi: String = "", hoTen: String = ""): List<String> {
        val loai = tapToi(tenGoi, hoTen)
        return chuoi.split(*charArrayOf())
            .map { lamSach(it) }
            .filter { it.isNotBlank() }
            .filter { boDau(it).trim() !in loai }
    }

    /** Lấy người nhận đầu tiên của đầu mối; nếu không có thì lấy của phối hợp. */
    fun tenNguoiNhan(dauMoi: String, phoiHop: String, tenGoi: String = "", hoTen: String = ""): String? =
        cacTen(dauMoi, tenGoi, hoTen).firstOrNull() ?: cacTen(phoiHop, tenGoi, hoTen).firstOrNull()

    /** Có tên người nhận để soạn tin không. */
    fun coTheNhac(dauMoi: String, phoiHop: String, tenGoi: String = "", hoTen: String = ""): Boolean =
        tenNguoiNhan(dauMoi, phoiHop, tenGoi, hoTen) != null

    fun donViGon(donVi: String): String = donVi.substringBefore(',').substringBefore(';').trim()
    fun laDonVi(ten: String): Boolean = DON_VI.any { boDau(ten).startsWith(it) }

    fun thu(d: LocalDate): String = when (d.dayOfWeek) {
        DayOfWeek.MONDAY -> ""; DayOfWeek.TUESDAY -> "thứ Ba"; DayOfWeek.WEDNESDAY -> ""
        DayOfWeek.THURSDAY -> ""; DayOfWeek.FRIDAY -> ""; DayOfWeek.SATURDAY -> ""; else -> ""
    }
    /** Thứ kèm ngày/tháng ghi bằng số. */
    fun ngayDoc(d: LocalDate): String = "${thu(d)} ${d.dayOfMonth}/${d.monthValue}"

    /** Ngày xin kết quả: trước hạn 1 ngày, tránh Chủ nhật. */
    fun ngayXinKetQua(han: LocalDate): LocalDate {
        var d = han.minusDays(1)
        if (d.dayOfWeek == DayOfWeek.SUNDAY) d = d.minusDays(1)   // đẩy về thứ Bảy nếu rơi vào Chủ nhật
        return d
    }

    /**
     * Soạn tin nhắc việc gửi người nhận, dùng tên gọi/đơn vị của chính người nhắn.
     * [viecConChuaXong] = các việc con còn chưa xong (chỉ liệt kê tối đa 4). [homNay] = ngày gửi,
     * để chỉ ghi ngày xin kết quả khi còn kịp.
     */
    fun soan(tenViec: String, han: LocalDate?, viecConChuaXong: List<String>,
             dauMoi: String, phoiHop: String, homNay: LocalDate,
             tenGoi: String = "", donViToi: String = "", hoTen: String = ""): String {
        val nguoi = tenNguoiNhan(dauMoi, phoiHop, tenGoi, hoTen) ?: ""
        val coChao = laDonVi(nguoi)

        val sb = StringBuilder()
        sb.append((if (coChao) "Chào " else "") + nguoi)
        sb.append("")
        // Tên gọi/đơn vị của chính người nhắn
        if (tenGoi.isNotBlank()) sb.append(' ').append(tenGoi.trim())
        donViGon(donViToi).takeIf { it.isNotBlank() }?.let { sb.append(" (").append(it).append(')') }
        sb.append(" nhắc việc: ").append(tenViec.trim().trimEnd(*charArrayOf()))
        if (han != null) sb.append("").append(ngayDoc(han))
        sb.append(".")

        val viecKhac = viecConChuaXong.map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotBlank() }
        if (viecKhac.isNotEmpty()) {
            sb.append("")
                .append(viecKhac.take(TOI_DA_VIEC_CON).joinToString("; "))
            if (viecKhac.size > TOI_DA_VIEC_CON) sb.append("" + (viecKhac.size - TOI_DA_VIEC_CON) + "")
            sb.append(".")
        }

        sb.append(if (coChao) "" + nguoi + "" else "")

        val xinDen = han?.let { ngayXinKetQua(it) }
        sb.append(if (xinDen != null && !xinDen.isBefore(homNay)) "" + ngayDoc(xinDen) + "." else "")
            .append(if (coChao) "" else "")
        return sb.toString()
    }
}
