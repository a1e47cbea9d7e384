package vn.elmemex.app

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Nhận diện lệnh tiếng Việt bằng quy tắc — thuần Kotlin, chạy trên máy.
 *
 * Nguyên tắc:
 * - Mẫu câu hỏi phải khớp TRỌN câu, để câu hỏi không bị hiểu thành lệnh.
 * - Câu không hiểu chắc thì rơi ra KHAC.
 */
object PhanTichLenh {

    data class Lenh(
        val yDinh: YDinh,
        val tenViec: String = "",
        val ngay: LocalDate? = null,
        val chuNgay: String = "",     // cụm ngày như trong câu nói
        val goc: String = "",
        /** Số văn bản nhắc trong câu (XU_LY_VB, TRINH). */
        val soVb: String = "",
        /** Yêu cầu sau chữ nối NOI_YEU_CAU ("... voi yeu cau X" → X). */
        val yeuCau: String = "",
        /** TRINH: số lệnh trong câu ("trinh lenh 597"). */
        val soLenh: String = "",
    )

    enum class YDinh { HOM_NAY, TUAN_NAY, XONG_VIEC, DOI_VIEC, XU_LY_VB, TRINH, KHAC }

    // ─────────────── chuẩn hoá ───────────────
    fun boDau(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace('đ', 'd')

    /**
     * Only a-z, digits, '/', '-' and single spaces survive.
     */
    fun chuanHoa(s: String): String =
        boDau(s).replace(Regex("[^a-z0-9/\\- ]"), " ").replace(Regex("\\s+"), " ").trim()

    // ─────────────── gọt đầu/đuôi câu nói ───────────────
    private val DAU_CAU = listOf(
        "thu ky oi ", "thu ky ", "tro ly oi ", "tro ly ",
        "ban oi ", "em oi ", "oi ",
        "xin ", "hay ", "giup toi ", "giup minh ", "giup ", "lam on ",
        "cho toi biet ", "cho minh biet ", "cho toi hoi ", "cho toi ",
        "cho minh ", "toi muon ", "minh muon "
    )
    private val DUOI_CAU = listOf(
        " giup toi", " giup minh", " giup",
        " nhe", " nha", " di", " voi", " a", " ha", " the", " nhi"
    )

    fun gonCau(n: String): String {
        var s = " $n ".replace(Regex("\\s+"), " ").trim()
        var doi = true
        while (doi) {
            doi = false
            for (dau in DAU_CAU) {
                // The length guard keeps a filler word from stripping the whole sentence. The
                // outer loop repeats until nothing changes, so stacked fillers such as "thu ky oi
                // giup toi" are all removed.
                if (s.startsWith(dau) && s.length > dau.length) {
                    s = s.removePrefix(dau).trim(); doi = true
                }
            }
            for (duoi in DUOI_CAU) {
                if (s.endsWith(duoi) && s.length > duoi.length) {
                    s = s.removeSuffix(duoi).trim(); doi = true
                }
            }
        }
        return s
    }

    // ─────────────── NHẬN DIỆN Ý ĐỊNH ───────────────
    private const val DAU_TRINH = "(?:(?:duyet va|duyet roi|duyet xong) )?trinh"
    private const val DU_THAO = "(?:ban |cai )?du thao"
    private const val DT_VIEC = "(?:(?:viec|cong viec|nhiem vu) )?"

    fun phanTich(cau: String, homNay: LocalDate): Lenh {
        val n = gonCau(chuanHoa(cau))
        if (n.isBlank()) return Lenh(YDinh.KHAC, goc = cau)

        // ── XEM ── phải khớp TOÀN BỘ câu
        val tuHoi = "(?:co|con|phai lam|lam|can lam|co viec)"
        val vatHoi = "(?:gi|viec gi|nhung gi|nhung viec gi|viec nao|bao nhieu viec|may viec)"
        val duoiHoi = "(?: khong| nao| nua| vay| the| day)*"

        for (re in listOf(
            Regex("^(?:ngay )?hom nay(?: (?:toi|minh|em|anh|chi))? $tuHoi $vatHoi$duoiHoi$"),
            Regex("^(?:sang|chieu) nay(?: (?:toi|minh|em|anh|chi))? $tuHoi $vatHoi$duoiHoi$"),
            Regex("^(?:doc )?(?:ban tin|viec|lich|cong viec)(?: cua)? hom nay$"),
            Regex("^(?:doc )?ban tin(?: sang| chieu)?(?: hom nay)?$"),
            Regex("^hom nay (?:the nao|ra sao)$"),
        )) if (re.matches(n)) return Lenh(YDinh.HOM_NAY, goc = cau)

        for (re in listOf(
            Regex("^tuan nay(?: (?:toi|minh|em|anh|chi))? $tuHoi $vatHoi$duoiHoi$"),
            Regex("^(?:doc )?(?:viec|lich|cong viec|tom tat)(?: cua)? tuan nay$"),
            Regex("^tuan nay (?:the nao|ra sao)$"),
        )) if (re.matches(n)) return Lenh(YDinh.TUAN_NAY, goc = cau)

        // ── XỬ LÝ VĂN BẢN ── "xu ly van ban so ... yeu cau ...": chỉ nhận khi
        // sau "xu ly" (có thể mở đầu bằng hay/can/nho/de nghi/ban) là số văn bản.
        if (Regex("^(?:(?:hay|can|nho|de nghi|ban) )*xu ly (?:(?:van ban|cong van|vb) )?(?:so )?\\d")
                .containsMatchIn(n)) {
            // The raw sentence is passed in so the request keeps its letter case. A null result
            // falls through to the later checks.
            tachXuLyVb(cau)?.let { (soVb, yc) ->
                return Lenh(YDinh.XU_LY_VB, goc = cau, soVb = soVb, yeuCau = yc)
            }
        }

        // ── TRÌNH ── "trinh du thao cua van ban so ..." / "trinh lenh so ..."
        tachTrinh(n)?.let { (soLenh, soVb) ->
            return Lenh(YDinh.TRINH, goc = cau, soVb = soVb, soLenh = soLenh)
        }

        // ── ĐỔI ── bỏ qua câu bắt đầu bằng "chuyen doi"; cần cả tên việc lẫn cụm ngày
        if (!n.startsWith("chuyen doi")) {
            // RE_DOI also accepts "chuyen", so "chuyen doi" sentences are excluded here.
            RE_DOI.matchEntire(n)?.let { m ->
                val (ten, chuNgay, ngay) = tachTenVaNgay(m.groupValues[1], homNay)
                if (ten.isNotBlank() && chuNgay.isNotBlank())
                    return Lenh(YDinh.DOI_VIEC, tenViec = gonTen(ten), ngay = ngay, chuNgay = chuNgay, goc = cau)
            }
        }

        // ── XONG ── "xong <tên việc>" hoặc "<tên việc> xong"
        RE_XONG_TRUOC.matchEntire(n)?.let { m ->
            val ten = gonTen(m.groupValues[1])
            if (ten.isNotBlank()) return Lenh(YDinh.XONG_VIEC, tenViec = ten, goc = cau)
        }
        RE_XONG_SAU.matchEntire(n)?.let { m ->
            val ten = gonTen(m.groupValues[1])
            // These leftovers are time or status words, not task names.
            if (ten.isNotBlank() && ten !in setOf("hom nay", "tuan nay", "da", "chua"))
                return Lenh(YDinh.XONG_VIEC, tenViec = ten, goc = cau)
        }

        return Lenh(YDinh.KHAC, goc = cau)
    }

    // "xong" đứng trước tên việc
    private val RE_XONG_TRUOC = Regex(
        "^(?:(?:toi|minh|em|anh) )?(?:da )?" +
        "(?:xong|hoan thanh|lam xong|danh dau xong|danh dau hoan thanh)(?: roi)? " +
        DT_VIEC + "(.+)$"
    )
    private val RE_XONG_SAU = Regex("^(?:(?:viec|cong viec|nhiem vu) )?(.+?) (?:da )?(?:xong|hoan thanh)(?: roi)?$")
    private val RE_DOI = Regex("^(?:doi|chuyen|lui|dua)(?: han)? (?:(?:viec|cong viec|nhiem vu) )?(.+)$")

    // chữ nối đứng trước cụm ngày: "bao cao sang thu sau"
    private val NOI_NGAY = setOf("sang", "den", "toi", "qua", "vao", "lui", "ve")
    // từ đệm gọt khỏi hai đầu tên việc
    private val TU_DEM = setOf("viec", "cong", "nhiem", "vu", "cai", "roi", "nhe", "han")

    // tách cụm ngày khỏi tên việc → (tên, cụm ngày, LocalDate):
    // cắt ở chữ nối sau cùng mà phần sau hiểu được thành ngày
    private fun tachTenVaNgay(than: String, homNay: LocalDate): Triple<String, String, LocalDate?> {
        val tu = than.split(" ")
        for (i in tu.indices.reversed()) {
            // A connector in first position is never a cut point, so the task name cannot end up
            // empty.
            if (i == 0) break
            if (tu[i] in NOI_NGAY) {
                val cum = tu.subList(i + 1, tu.size).joinToString(" ")
                val ngay = phanTichNgay(cum, homNay)
                if (ngay != null)
                    return Triple(tu.subList(0, i).joinToString(" "), cum, ngay)
            }
        }
        // không hiểu ngày → vẫn trả tên + cụm, cắt ở chữ nối sau cùng
        var cut: Int? = null
        // Fallback: cut at the last connector that still has words after it. The date stays null,
        // but DOI_VIEC is still returned when the date phrase is non-blank.
        for (i in tu.indices) if (i > 0 && tu[i] in NOI_NGAY && i < tu.size - 1) cut = i
        cut?.let {
            return Triple(tu.subList(0, it).joinToString(" "),
                tu.subList(it + 1, tu.size).joinToString(" "), null)
        }
        return Triple(than, "", null)
    }

    private fun gonTen(t: String): String {
        val tu = t.trim().split(" ").filter { it.isNotBlank() }.toMutableList()
        while (tu.isNotEmpty() && tu.first() in TU_DEM) tu.removeAt(0)
        while (tu.isNotEmpty() && tu.last() in TU_DEM) tu.removeAt(tu.size - 1)
        return tu.joinToString(" ")
    }

    // số văn bản: phần số rồi các đoạn sau dấu "/"
    private val RE_SO_VB = Regex("\\d{1,6}(?:\\s*/\\s*[a-z0-9&.\\-]+)*")
    private val NOI_YEU_CAU = listOf("voi yeu cau", "theo yeu cau", "yeu cau", "de", "la", "thi")
    private val DUOI_YEU_CAU = listOf("giup toi", "giup minh", "giup", "nhe", "nha", "voi", "a")

    /**
     * Tách "xử lý văn bản số ... yêu cầu ..." → (số văn bản, yêu cầu).
     * Không bắt được số → null.
     *
     * Khi bỏ dấu không đổi độ dài, cắt trên bản gốc (theo vị trí của bản bỏ dấu)
     * để giữ hoa-thường; nếu không thì cắt trên bản bỏ dấu.
     */
    fun tachXuLyVb(cau: String): Pair<String, String>? {
        var g = cau.trim().let { Normalizer.normalize(it, Normalizer.Form.NFC) }
        val n = boDau(g)
        // Index positions found in n are reused to cut g. That only works when both strings have
        // the same length, so any length change makes g fall back to the accent-free text and
        // loses the original letter case.
        if (n.length != g.length) g = n
        val moXuLy = Regex("xu ly\\s").find(n) ?: return null
        // The search starts at the whitespace after "xu ly", so only a number following it is
        // taken.
        val soRe = RE_SO_VB.find(n, moXuLy.range.last) ?: return null
        // Separators are normalised and trailing '.' or '-' is dropped. For example, "45 / UBND."
        // becomes "45/UBND".
        val soVb = g.substring(soRe.range.first, soRe.range.last + 1)
            .replace(Regex("\\s*/\\s*"), "/").trimEnd('.', '-')
        // yêu cầu: sau số văn bản và chữ nối, trước đuôi lịch sự
        var dau = soRe.range.last + 1
        var doi = true
        while (doi) {
            doi = false
            while (dau < n.length && (n[dau].isWhitespace() || n[dau] in ":,;.-–—")) { dau++; doi = true }
            // The loop repeats so mixed runs such as ": voi yeu cau" are fully skipped. "voi yeu
            // cau" sits before "yeu cau" in the list so the longer connector wins.
            for (noi in NOI_YEU_CAU) if (n.startsWith("$noi ", dau)) { dau += noi.length + 1; doi = true; break }
        }
        var cuoi = n.length
        doi = true
        while (doi) {
            doi = false
            while (cuoi > dau && (n[cuoi - 1].isWhitespace() || n[cuoi - 1] in ".!?,")) { cuoi--; doi = true }
            for (duoi in DUOI_YEU_CAU) {
                // A polite tail counts only as a whole word: it must have a space before it and
                // nothing but non-letters after it. For example, "... bao cao nhe." loses the "."
                // and then " nhe".
                if (cuoi - duoi.length - 1 >= dau && n.startsWith(" $duoi", cuoi - duoi.length - 1)
                    && (cuoi == n.length || !n[cuoi].isLetter())) {
                    cuoi -= duoi.length + 1; doi = true; break
                }
            }
        }
        // dau and cuoi were found on n but are applied to g. This is valid because g is either the
        // same length as n or is n itself.
        val yeuCau = if (dau < cuoi) g.substring(dau, cuoi).trim() else ""
        // viết hoa chữ đầu, giữ nguyên hoa-thường phần sau
        val yc = if (yeuCau.isEmpty()) yeuCau
                 else yeuCau[0].uppercase(Locale.ROOT) + yeuCau.substring(1)
        return soVb to yc
    }

    // chỉ giữ chữ và số
    private fun khopSoVbGon(s: String) = boDau(s).replace(Regex("[^a-z0-9]"), "")
    /** Số nói trong câu khớp số văn bản: cùng phần số đầu (bỏ số 0 đứng trước)
     *  và phần đã nói là tiền tố của số văn bản. */
    fun khopSoVb(noi: String, so: String): Boolean {
        val n = khopSoVbGon(noi); val s = khopSoVbGon(so)
        if (n.isBlank() || s.isBlank()) return false
        // The digits must open the spoken text, otherwise there is no match.
        val soChinh = Regex("^\\d+").find(boDau(noi).trim())?.value ?: return false
        val soTrong = Regex("^\\d+").find(boDau(so).trim())?.value ?: return false
        if (soChinh.trimStart('0') != soTrong.trimStart('0')) return false
        // Example: said "0597", document "597/UBND". The leading numbers are equal once zeros are
        // trimmed, "0597" is rewritten to "597", and "597ubnd" starts with it, so the result is
        // true.
        return s.startsWith(n.replaceFirst(soChinh, soTrong))
    }

    /**
     * Bóc lệnh trình → (soLenh, soVb):
     *   - "trinh du thao lenh so 597"           → soLenh "597"
     *   - "trinh du thao cua van ban so es/123" → soVb "es/123"
     * Không khớp mẫu nào → null.
     */
    fun tachTrinh(n: String): Pair<String, String>? {
        // câu đi vào đã chuẩn hoá và gọt đầu/đuôi
        if (!n.startsWith("trinh ") && !n.startsWith("duyet ")) return null
        RE_TRINH_LENH.matchEntire(n)?.let { m ->
            val s = m.groupValues[1].trimStart('0')
            // Leading zeros are dropped, and all zeros give "0".
            return Pair(s.ifBlank { "0" }, "")
        }
        // trình dự thảo không kèm số → cặp rỗng
        if (RE_TRINH_DU_THAO.matchEntire(n) != null &&
            (n.startsWith("duyet") || Regex("\\b(du thao|ioffice|office)\\b").containsMatchIn(n)))
            return Pair("", "")
        RE_TRINH_SO_VB.matchEntire(n)?.let { m ->
            return Pair("", m.groupValues[1].trim())
        }
        return null
    }

    private val RE_TRINH_LENH = Regex(
        "^$DAU_TRINH (?:$DU_THAO (?:cua |cho )?)?lenh(?: so)? (\\d{1,9})$")
    private val RE_TRINH_DU_THAO = Regex(
        "^$DAU_TRINH(?: (?:ban |cai )?du thao)?" +
        "(?: (?:nay|do|moi nhat|moi|vua duyet|da duyet|len ioffice|len i office|len))*$")
    private val RE_TRINH_SO_VB = Regex(
        "^$DAU_TRINH (?:ban |cai )?du thao (?:(?:cua |tra loi )?(?:van ban|cong van|vb) )?" +
        "(?:so )?(\\d[0-9a-z/\\- ]*)$")

    // ─────────────── PHÂN TÍCH NGÀY ───────────────
    private val THU = mapOf(
        "hai" to DayOfWeek.MONDAY, "2" to DayOfWeek.MONDAY,
        "ba" to DayOfWeek.TUESDAY, "3" to DayOfWeek.TUESDAY,
        "tu" to DayOfWeek.WEDNESDAY, "4" to DayOfWeek.WEDNESDAY,
        "nam" to DayOfWeek.THURSDAY, "5" to DayOfWeek.THURSDAY,
        "sau" to DayOfWeek.FRIDAY, "6" to DayOfWeek.FRIDAY,
        "bay" to DayOfWeek.SATURDAY, "7" to DayOfWeek.SATURDAY,
    )
    private val RE_THU = Regex("^(?:ngay )?(?:thu (hai|ba|tu|nam|sau|bay|[2-7])|(chu nhat|cn))(?: (tuan sau|tuan toi|tuan nay))?$")
    private val RE_NGAY_THANG = Regex("^(?:ngay |mung |mong )?(\\d{1,2}) ?(?:/|-|\\.|thang) ?(\\d{1,2})(?: ?(?:/|-|\\.|nam) ?(\\d{2,4}))?$")
    private val RE_NGAY_DON = Regex("^(?:ngay|mung|mong) (\\d{1,2})$")

    /** Bóc cụm chỉ ngày → LocalDate, hoặc null nếu không hiểu. */
    fun phanTichNgay(chu: String, homNay: LocalDate): LocalDate? {
        val n = gonCau(chuanHoa(chu))
        when (n) {
            "ngay mai", "sang mai", "chieu mai", "mai" -> return homNay.plusDays(1)
            "ngay kia", "kia" -> return homNay.plusDays(2)
            "ngay mot", "mot" -> return homNay.plusDays(2)
            "tuan sau", "tuan toi" -> return homNay.plusDays(7)
            "hom nay", "ngay hom nay" -> return homNay
        }
        RE_THU.matchEntire(n)?.let { m ->
            val thu = if (m.groupValues[2].isNotBlank()) DayOfWeek.SUNDAY
                      else THU[m.groupValues[1]] ?: return null
            // With "tuan nay" the result is that weekday in the current Monday-to-Sunday week,
            // which may already be past. With no qualifier, next() is strictly after today, so
            // "thu sau" said on a Friday gives the Friday seven days later.
            return when (m.groupValues[3]) {
                "tuan nay" -> homNay.with(DayOfWeek.MONDAY).with(thu)
                "tuan sau", "tuan toi" -> homNay.with(DayOfWeek.MONDAY).plusWeeks(1).with(thu)
                else -> homNay.with(TemporalAdjusters.next(thu))
            }
        }
        RE_NGAY_THANG.matchEntire(n)?.let { m ->
            val ng = m.groupValues[1].toInt(); val th = m.groupValues[2].toInt()
            val nam = m.groupValues[3]
            return try {
                if (nam.isNotBlank()) {
                    val y = nam.toInt(); val yy = if (y < 100) y + 2000 else y
                    LocalDate.of(yy, th, ng)
                } else {
                    val d = LocalDate.of(homNay.year, th, ng)
                    // A day and month with no year takes this year, or next year once it has
                    // passed. A past Feb 29 moves to Feb 28, because plusYears clamps to the last
                    // valid day.
                    if (d.isBefore(homNay)) d.plusYears(1) else d
                }
            } catch (e: Exception) { null }
        }
        RE_NGAY_DON.matchEntire(n)?.let { m ->
            val ng = m.groupValues[1].toInt()
            return try {
                val d = homNay.withDayOfMonth(ng)
                // If the day has passed, the same day next month is used. A day missing from this
                // month or from next month throws, and the parse gives null.
                if (d.isBefore(homNay)) homNay.plusMonths(1).withDayOfMonth(ng) else d
            } catch (e: Exception) { null }
        }
        return null
    }

    // ─────────────── KHỚP TÊN VIỆC ───────────────
    private val TU_BO_QUA = setOf("viec", "cai", "cua", "la", "cho", "va", "ve", "de", "roi", "nhe", "nay", "do", "voi", "o", "thi", "ma", "cong", "nhiem", "vu")

    private fun tuKhoa(s: String) = chuanHoa(s).split(" ").filter { it.isNotBlank() && it !in TU_BO_QUA }

    /** Có mã ô (T10-09 / CB10-02) trong câu không? */
    fun maTrongCau(cau: String): String? {
        val n = chuanHoa(cau)
        // chuanHoa lowercases the text, and the code is rebuilt in upper case with padding, so
        // "t10-9" becomes "T10-09". timViec compares codes ignoring case.
        Regex("\\bt ?(\\d{1,2}) ?-? ?(\\d{1,2})\\b").find(n)?.let {
            return "T%02d-%02d".format(Locale.ROOT, it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        // Example: "cb1 2" becomes "CB1-02".
        Regex("\\bcb ?(\\d) ?-? ?(\\d{1,2})\\b").find(n)?.let {
            return "CB%d-%02d".format(Locale.ROOT, it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        return null
    }

    /** Điểm khớp tên: tỉ lệ từ khoá của truy vấn có trong tên (trùng hẳn, hoặc
     * một bên là phần đầu của bên kia khi cả hai từ 3 chữ trở lên); cộng 0.2 nếu
     * cả cụm từ khoá nằm liền trong tên; tối đa 1. */
    fun diemGiong(truyVan: String, ten: String): Double {
        val tuTruyVan = tuKhoa(truyVan)
        if (tuTruyVan.isEmpty()) return 0.0
        val tuTen = tuKhoa(ten)
        if (tuTen.isEmpty()) return 0.0
        val tapTuTen = tuTen.toSet()
        // Words of three or more letters also match by prefix, so "quy" matches "quyet".
        val giong = tuTruyVan.count { s -> s in tapTuTen || (s.length >= 3 && tapTuTen.any { c ->
            c.length >= 3 && (c.startsWith(s) || s.startsWith(c)) }) }.toDouble() / tuTruyVan.size
        // The contiguity bonus is a plain substring test on the joined words.
        return (giong + (if (tuTruyVan.size >= 2 && tuTen.joinToString(" ").contains(tuTruyVan.joinToString(" ")))
            0.2 else 0.0)).coerceAtMost(1.0)
    }

    data class UngVien(val ma: String, val ten: String, val tenDoc: String)

    /** Tìm việc khớp câu: mã trong câu khớp thẳng; nếu không thì lấy các việc
     *  có điểm ≥ 0.5, điểm cao trước, tối đa toiDa việc. */
    fun timViec(truyVan: String, ds: List<UngVien>, toiDa: Int = 3): List<Pair<UngVien, Double>> {
        /**
         * A code found in the sentence but absent from ds falls through to name scoring.
         */
        maTrongCau(truyVan)?.let { ma ->
            ds.find { it.ma.equals(ma, ignoreCase = true) }?.let { return listOf(it to 1.0) }
        }
        /**
         * The higher of the two name scores counts. The sort is stable, so ties keep ds order.
         */
        return ds.map { it to maxOf(diemGiong(truyVan, it.tenDoc), diemGiong(truyVan, it.ten)) }
            .filter { it.second >= 0.5 }
            .sortedByDescending { it.second }
            .take(toiDa)
    }
}
