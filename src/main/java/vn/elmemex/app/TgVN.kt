package vn.elmemex.app

import android.content.Context
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Hỗ trợ thời gian theo giờ Việt Nam (luôn UTC+7): đọc/ghi mốc ISO, định dạng
 * giờ, ngày, thứ, và giờ yên lặng.
 */
object TgVN {

    const val MUI_LICH = "Asia/Ho_Chi_Minh"
    /**
     * A fixed +7 offset, with no daylight saving.
     */
    val MUI: ZoneId = ZoneOffset.ofHours(7)

    private val GIO = DateTimeFormatter.ofPattern("HH:mm")
    private val GIO_NGAY = DateTimeFormatter.ofPattern("HH:mm dd/MM")
    private val NGAY_NGAN = DateTimeFormatter.ofPattern("dd/MM")
    private val NGAY_DU = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun homNay(): LocalDate = LocalDate.now(MUI)

    /** Chuyển mốc thời gian (chuỗi ISO "zone hoá") thành mili giây; null khi trống hoặc hỏng. */
    fun docIso(iso: String?): Long? = try {
        // Text without an offset fails to parse and yields null.
        if (iso.isNullOrBlank()) null else OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (e: Exception) {
        null
    }

    /** Thời điểm hiện tại dạng chuỗi ISO "zone hoá", đủ chính xác đến đơn vị giây. */
    fun isoBayGio(): String = OffsetDateTime.now(MUI).truncatedTo(ChronoUnit.SECONDS).format(ISO)

    fun ngay(text: String?): LocalDate? = try {
        // take(10) keeps the yyyy-MM-dd head, so a full ISO timestamp also parses, using its
        // written date.
        if (text.isNullOrBlank()) null else LocalDate.parse(text.take(10))
    } catch (e: Exception) {
        null
    }

    /**
     * ms ≤ 0 counts as unset and yields an empty string.
     */
    fun gio(ms: Long): String = if (ms <= 0) "" else GIO.format(Instant.ofEpochMilli(ms).atZone(MUI))

    fun gioNgay(ms: Long): String = if (ms <= 0) "" else GIO_NGAY.format(Instant.ofEpochMilli(ms).atZone(MUI))

    /**
     * Monday has value 1, so Monday gives "Thứ 2" and Saturday "Thứ 7".
     */
    fun thu(d: LocalDate): String = if (d.dayOfWeek == DayOfWeek.SUNDAY) "Chủ nhật" else "Thứ ${d.dayOfWeek.value + 1}"

    /** Thứ đầy đủ: Thứ Hai/Ba/…. Không phụ thuộc locale hệ điều hành. */
    fun thuDoc(d: LocalDate): String = when (d.dayOfWeek) {
        DayOfWeek.MONDAY -> "Thứ Hai"; DayOfWeek.TUESDAY -> "Thứ Ba"
        DayOfWeek.WEDNESDAY -> "Thứ Tư"; DayOfWeek.THURSDAY -> "Thứ Năm"
        DayOfWeek.FRIDAY -> "Thứ Sáu"; DayOfWeek.SATURDAY -> "Thứ Bảy"
        else -> "Chủ nhật"
    }

    fun thuNgan(d: LocalDate): String = when (d.dayOfWeek) {
        DayOfWeek.MONDAY -> "T2"; DayOfWeek.TUESDAY -> "T3"; DayOfWeek.WEDNESDAY -> "T4"
        DayOfWeek.THURSDAY -> "T5"; DayOfWeek.FRIDAY -> "T6"; DayOfWeek.SATURDAY -> "T7"
        else -> "CN"
    }

    fun ngayNgan(d: LocalDate): String = NGAY_NGAN.format(d)

    fun ngayDu(d: LocalDate): String = NGAY_DU.format(d)

    /** Dòng đọc chính: "Chủ nhật, 07/06/2026" — dài, luôn đủ nghĩa. */
    fun thuNgay(d: LocalDate): String = thu(d) + ", " + ngayDu(d)

    /** Ngày kèm nghĩa đời sống: hôm nay / ngày mai / hôm qua, ngoài ra T5 11/06. */
    fun ngayDeNhin(d: LocalDate): String = when (ChronoUnit.DAYS.between(homNay(), d)) {
        0L -> "hôm nay"
        1L -> "ngày mai"
        -1L -> "hôm qua"
        else -> thuNgan(d) + " " + ngayNgan(d)
    }

    /**
     * Tuổi của một ngày so với [homNay]: null nếu ở tương lai, "hôm nay",
     * "hôm qua", "X ngày trước" tới 60 ngày, rồi "N tháng trước" (ít nhất 2)
     * hoặc "N năm trước".
     */
    fun tuoi(d: LocalDate, homNay: LocalDate): String? {
        val ngay = ChronoUnit.DAYS.between(d, homNay)
        return when {
            ngay < 0 -> null
            ngay == 0L -> "hôm nay"
            ngay == 1L -> "hôm qua"
            ngay <= 60 -> "$ngay ngày trước"
            else -> {
                // Whole months can be 1 for a 61-day gap (31/07 to 30/09), so the floor of 2
                // follows "60 ngày trước"; 25 months gives "2 năm trước".
                val thang = ChronoUnit.MONTHS.between(d, homNay).coerceAtLeast(2)
                if (thang < 12) "$thang tháng trước" else "${thang / 12} năm trước"
            }
        }
    }

    // ---- Yên lặng buổi tối (đã cất cài đặt: CaiDat.yenLangTu/Den/ChuNhat) ----
    // Giờ lưu dạng "H:mm"; chuỗi hỏng thì dùng giờ mặc định.

    private fun gioPhut(text: String, macDinh: LocalTime): LocalTime = try {
        // "21:00" gives 21:00; a missing minute or an out-of-range hour throws, and the default is
        // used.
        val p = text.trim().split(":").map { it.toInt() }
        LocalTime.of(p[0], p[1])
    } catch (e: Exception) {
        macDinh
    }

    /** Giờ của [ms] có đang trong giờ yên lặng (hoặc chủ nhật) không? */
    fun trongGioYenLang(c: Context, ms: Long): Boolean {
        val ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), MUI)
        // Sunday is checked first, so it holds even when tu equals den.
        if (CaiDat.yenLangChuNhat(c) && ldt.dayOfWeek == DayOfWeek.SUNDAY) return true
        val tu = gioPhut(CaiDat.yenLangTu(c), LocalTime.of(21, 0))
        val den = gioPhut(CaiDat.yenLangDen(c), LocalTime.of(6, 30))
        // Equal bounds mean an empty quiet window.
        if (tu == den) return false
        val gio = ldt.toLocalTime()
        // With 21:00–06:30, both 23:00 and 05:00 are quiet; 06:30 is not, since den is exclusive
        // and tu inclusive.
        return !(if (tu.isAfter(den)) gio.isBefore(tu) && !gio.isBefore(den)   // khoảng qua nửa đêm
        else gio.isBefore(tu) || !gio.isBefore(den))
    }

    /** Mốc (ms) ngay sau khi hết giờ yên lặng nếu [ms] đang trong khoảng đó; ms nguyên nếu không. */
    fun hetGioYenLang(c: Context, ms: Long): Long {
        val den = gioPhut(CaiDat.yenLangDen(c), LocalTime.of(6, 30))
        var ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), MUI)
        // Nhảy tới 'den' của ngày tương ứng đến khi lọt khỏi khoảng lặng (tối đa 10 vòng).
        repeat(10) {
            val t = ldt.atZone(MUI).toInstant().toEpochMilli()
            if (!trongGioYenLang(c, t)) return t
            val denHomNay = ldt.toLocalDate().atTime(den)
            // A time exactly at den moves on to the next day's den, so a quiet Sunday 06:30 goes
            // on to Monday.
            ldt = if (ldt.isBefore(denHomNay)) denHomNay else ldt.toLocalDate().plusDays(1).atTime(den)
        }
        // After 10 jumps the result may still fall in quiet time.
        return ldt.atZone(MUI).toInstant().toEpochMilli()
    }
}
