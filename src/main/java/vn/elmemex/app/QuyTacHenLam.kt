package vn.elmemex.app

import java.time.LocalDate
import java.util.Locale

/**
 * Quy tắc của "Hẹn làm" (hẹn ngày LÀM).
 * Thuần hàm, không phụ thuộc Android.
 */
object QuyTacHenLam {

    /** Loại hẹn ngày làm. */
    const val LOAI = "hen_ngay_lam"

    /** Giờ mặc định khi không nhập. */
    const val GIO_MAC_DINH = "08:00"

    /** Phạm vi ngày cho phép: hẹn tối đa 400 ngày tính từ hôm nay. */
    const val PHAM_VI_NGAY = 400L

    /**
     * Chuẩn hóa giờ nhập dạng "H:MM" hoặc "HH:MM" (cho phép khoảng trắng hai đầu): " 8:05 " → "08:05".
     * Trả null nếu rỗng hoặc không đọc được (coi như không có giờ, không bắt buộc).
     */
    fun chuanGio(raw: String?): String? {
        val mau = Regex("^\\s*(\\d{1,2}):(\\d{2})\\s*$")
        if (raw == null) return null
        val kq = mau.find(raw) ?: return null
        val gio = kq.groupValues[1].toInt()
        val phut = kq.groupValues[2].toInt()
        // The regex accepts values like "99:99", so this range check is what rejects them.
        if (gio !in 0..23 || phut !in 0..59) return null
        return "%02d:%02d".format(Locale.ROOT, gio, phut)
    }

    /** Ngày có nằm trong phạm vi cho phép (hôm nay ± 400 ngày)? */
    fun trongPhamVi(ngay: LocalDate, homNay: LocalDate): Boolean {
        val cach = java.time.temporal.ChronoUnit.DAYS.between(homNay, ngay)
        // The check works in both directions, and exactly 400 days away still counts as in range.
        return kotlin.math.abs(cach) <= PHAM_VI_NGAY
    }

    /** Thứ Hai sắp tới (nếu hôm nay là Thứ 2 thì lấy Thứ 2 tuần sau). */
    fun thuHaiToi(homNay: LocalDate): LocalDate {
        val dow = homNay.dayOfWeek.value // 1=Mon .. 7=Sun
        // On Monday (dow 1) this adds 7 days. On Sunday (dow 7) it adds 1 day.
        return homNay.plusDays((8 - dow).toLong())
    }

    /** 3 ngày nhanh: hôm nay, ngày mai, Thứ 2 tới. */
    fun ngayNhanh(homNay: LocalDate): List<Pair<String, LocalDate>> = listOf(
        "Hôm nay" to homNay,
        "Ngày mai" to homNay.plusDays(1),
        "Thứ Hai tới" to thuHaiToi(homNay)
    )

    /** Ngày làm có sau hạn xử lý không? */
    fun sauHan(ngayLam: LocalDate?, han: String?): Boolean {
        // A missing or unreadable deadline never counts as overdue.
        val h = TgVN.ngay(han) ?: return false
        return ngayLam != null && ngayLam.isAfter(h)
    }

    /** Câu cảnh báo khi hẹn ngày làm sau hạn. */
    fun cauSauHan(ngayLam: LocalDate, han: String?): String {
        val h = TgVN.ngay(han)
        val thuLam = TgVN.thuDoc(ngayLam)
        val ngayLamNgan = TgVN.ngayNgan(ngayLam)
        val thuHan = if (h == null) "" else " ${TgVN.thuDoc(h)} ${TgVN.ngayNgan(h)}"
        return "Ngày làm $thuLam $ngayLamNgan sau hạn$thuHan. Vẫn hẹn?"
    }

    /** Nhãn ngày làm: "Làm <thứ> <ngày>" kèm giờ nếu có. */
    fun nhanLam(ngay: LocalDate, gio: String?): String {
        val thuLam = TgVN.thuDoc(ngay)
        val ngayLamNgan = TgVN.ngayNgan(ngay)
        val g = chuanGio(gio)
        val phanGio = if (g == null) "" else " $g"
        return "Làm $thuLam $ngayLamNgan$phanGio"
    }

    /** Mô tả thao tác hẹn làm (hoặc bỏ hẹn khi không có ngày). */
    fun moTaThaoTac(ngayLam: String?, gioLam: String?): String {
        // A missing or unreadable date is treated as removing the appointment.
        val ngay = TgVN.ngay(ngayLam)
            ?: return "Bỏ hẹn ngày làm"
        val ngayNgan = "${TgVN.thuNgan(ngay)} ${TgVN.ngayNgan(ngay)}"
        val g = chuanGio(gioLam)
        return "Hẹn làm $ngayNgan${if (g == null) "" else " $g"}"
    }

    // ---------- Dời ngày ----------

    /** Việc có được hẹn không: chưa chuyển sang, không ở trạng thái Xong / Hủy / Chuyển tuần sau. */
    fun henDuoc(v: Viec): Boolean = v.daChuyenSang == null
            && v.tt != "Xong"
            && v.tt != "Hủy"
            && v.tt != "Chuyển tuần sau"

    /** Đổi ngày d ± số ngày, có chặn phạm vi 400 ngày. Trả null nếu vượt phạm vi. */
    fun doiNgay(d: LocalDate, buoc: Long, homNay: LocalDate): LocalDate? {
        val moi = d.plusDays(buoc)
        // Returns null instead of clamping, so a step that leaves the range is refused.
        return if (trongPhamVi(moi, homNay)) moi else null
    }

    /** Tiêu đề nhóm theo ngày làm: "Hôm nay · <thứ>, <ngày>" hoặc "<thứ> <ngày>". */
    fun tieuDeNgay(d: LocalDate, homNay: LocalDate): String = if (d == homNay) {
        "Hôm nay · ${TgVN.thu(d)}, ${TgVN.ngayNgan(d)}"
    } else {
        "${TgVN.thuDoc(d)} ${TgVN.ngayNgan(d)}"
    }

    /** Phụ đề tương đối: "" (hôm nay) / "ngày mai" / "hôm qua" / "sau 3 ngày" / "3 ngày trước". */
    fun phuNgay(d: LocalDate, homNay: LocalDate): String {
        val cach = java.time.temporal.ChronoUnit.DAYS.between(homNay, d)
        return when {
            cach == 0L -> ""
            cach == -1L -> "hôm qua"
            cach == 1L -> "ngày mai"
            cach < 0L -> "${-cach} ngày trước"
            else -> "sau $cach ngày"
        }
    }

    // ---------- Vuốt ngang đổi ngày ----------

    /**
     * Hướng vuốt ngang có hiệu lực, hoặc 0 (coi như kéo dọc / chưa đủ rõ).
     * Trả -1 khi vuốt sang phải, +1 khi vuốt sang trái.
     */
    fun huongVuot(dx: Float, dy: Float, vx: Float, nguong: Float, vanToc: Float): Int {
        // The horizontal move must be at least twice the vertical one; anything steeper is left to
        // vertical scrolling and gives no direction.
        if (kotlin.math.abs(dx) < 2 * kotlin.math.abs(dy)) return 0   // ưu tiên kéo dọc
        val khoang = kotlin.math.abs(dx) >= nguong
        // A fast flick only needs a third of the distance threshold. With nguong = 90 and a speed
        // at or above vanToc, 30 px is enough.
        val nhanhDu = kotlin.math.abs(vx) >= vanToc && kotlin.math.abs(dx) >= nguong / 3
        if (!khoang && !nhanhDu) return 0
        // Swiping right (positive dx) gives -1 and swiping left gives +1, so callers must map
        // these signs to earlier and later days consistently.
        return if (dx > 0) -1 else +1
    }

    // ---------- Nhóm màn Hôm nay ----------

    /** Xác định các nhóm hiển thị trong màn hôm nay; mỗi việc chỉ thuộc nhóm đầu tiên chứa nó. */
    fun nhomNgay(h: HomNay, laHomNay: Boolean): List<NhomNgay> {
        val daThay = HashSet<String>()
        return buildList<NhomNgay> {
            // The call order sets group priority. Moving a line changes which group keeps a task
            // found in several lists.
            themNhom(daThay, "hen_lam", if (laHomNay) "Hẹn làm hôm nay" else "Hẹn làm ngày này", h.henLam)
            themNhom(daThay, "qua_han", "Quá hạn", h.quaHan)
            themNhom(daThay, "han_hom_nay", if (laHomNay) "Hạn hôm nay" else "Hạn ngày này", h.hanHomNay)
            themNhom(daThay, "lam_hom_nay", if (laHomNay) "Làm hôm nay" else "Làm ngày này", h.lamHomNay)
            themNhom(daThay, "sap_han", "Sắp hạn 3 ngày", h.sapHan3Ngay)
            themNhom(daThay, "xong_trong_ngay", if (laHomNay) "Đã xong hôm nay" else "Đã xong trong ngày", h.xongTrongNgay)
        }
    }

    /**
     * HashSet.add returns false for a ma already seen. Because daThay is shared across calls, a
     * task appears only in the earliest group that lists it.
     */
    private fun locBoTrung(daThay: HashSet<String>, ds: List<Viec>): List<Viec> =
        ds.filter { daThay.add(it.ma) }

    private fun MutableList<NhomNgay>.themNhom(
        daThay: HashSet<String>,
        ma: String,
        ten: String,
        nguon: List<Viec>
    ) {
        val ds = locBoTrung(daThay, nguon)
        // A group left empty after removing duplicates is not added at all.
        if (ds.isNotEmpty()) add(NhomNgay(ma, ten, ds))
    }

    /** Ngày được xem là đã qua ở chế độ theo ngày làm. */
    fun laNgayQua(d: LocalDate, homNay: LocalDate): Boolean = d.isBefore(homNay)

    /**
     * Bậc ưu tiên theo hạn xử lý để xếp nhóm khẩn:
     * 0 = hạn hôm nay, 1 = sắp hạn (hạn sớm trước hạn muộn),
     * 2 = quá hạn (trễ gần đây trước), 3 = không đặt hạn (cuối).
     * Trả cặp (bậc, khóa phụ để so trong cùng bậc).
     */
    private fun bacHan(homNay: LocalDate, v: Viec): Pair<Int, Long> {
        val han = TgVN.ngay(v.han) ?: return 3 to 0L
        return when {
            han == homNay -> 0 to 0L                                 // đúng hạn hôm nay
            han.isAfter(homNay) -> 1 to han.toEpochDay()            // sắp hạn: sớm hơn xếp trước
            else -> 2 to -han.toEpochDay()                          // quá hạn: mới trễ xếp trước
        }
    }

    /**
     * Nhóm việc khẩn: bỏ trùng theo mã, giữ việc khẩn được bộ lọc [mo] chấp nhận,
     * xếp theo mức ưu tiên: hôm nay → sắp hạn (hạn sớm trước) → quá hạn → không hạn, rồi theo mã.
     */
    fun nhomKhan(ds: List<Viec>, homNay: LocalDate, mo: (Viec) -> Boolean): List<Viec> {
        val daThay = HashSet<String>()
        // add runs first, so the first item with a given ma claims it even if it is not khan or mo
        // rejects it. Later duplicates are then dropped even when they would pass.
        val duyet = ds.filter { daThay.add(it.ma) && it.khan && mo(it) }
        return duyet.sortedWith(
            compareBy(
                { bacHan(homNay, it).first },
                { bacHan(homNay, it).second },
                { it.ma }   // tie-break ổn định
            )
        )
    }

    /**
     * Tóm tắt gọn: trả cặp (câu chính, dòng khẩn / quá hạn).
     * Chuỗi rỗng = không cần hiện dòng đó.
     */
    fun tomTatGon(homNay: Int, khan: Int, quaHan: Int): Pair<String, String> {
        val cau = when {
            homNay > 0 -> "$homNay việc hôm nay"
            // When nothing is due today but there are urgent or overdue tasks, the main sentence
            // is left empty.
            khan + quaHan == 0 -> "Hôm nay không có việc đến hạn"
            else -> ""
        }
        val khanDong = listOfNotNull(
            if (khan > 0) "$khan khẩn" else null,
            if (quaHan > 0) "$quaHan quá hạn" else null,
        ).joinToString(" · ")
        return cau to khanDong
    }
}
