package vn.elmemex.app

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Quy tắc chuyển đổi giữa dữ liệu cuộc họp (ISO, JSON) và chữ hiển thị trong các ô sửa tay.
 * Mọi mốc thời gian được tính theo giờ Việt Nam (Asia/Ho_Chi_Minh), không theo múi giờ của máy.
 */
object QuyTacSuaHop {

    /** Giá trị trả về khi chữ hạn nhập vào không đọc được thành ngày. */
    const val SAI = "sai"

    private val VN: ZoneId = ZoneId.of("Asia/Ho_Chi_Minh")

    /** `HH:mm dd/MM/yyyy` theo giờ Việt Nam. "" nếu không đọc được mốc. */
    fun chuGio(iso: String?): String = try {
        val d = OffsetDateTime.parse(iso ?: "").atZoneSameInstant(VN)
        "%02d:%02d %02d/%02d/%04d".format(Locale.ROOT, d.hour, d.minute, d.dayOfMonth, d.monthValue, d.year)
    } catch (_: Exception) { "" }

    /** `HH:mm` — phần giờ của chuGio. "" nếu không đọc được mốc. */
    fun chuGioNgan(iso: String?): String = chuGio(iso).take(5).takeIf { it.length == 5 } ?: ""

    /**
     * Chữ người nhập sang ISO +07:00.
     *  - "HH:MM DD/MM/YYYY": dùng nguyên ngày giờ đã nhập.
     *  - "HH:MM": chỉ đổi giờ, giữ ngày của ngayGoc (tính theo giờ VN); không đọc được ngayGoc thì trả null.
     * Trả null nếu chữ không hợp lệ.
     */
    fun isoTuChu(s: String, ngayGoc: String? = null): String? {
        val t = s.trim()
        // Hour and minute may be separated by ':', 'h' or 'g', as in "9h30".
        var m = Regex("""^(\d{1,2})[:hg](\d{2})\s+(\d{1,2})/(\d{1,2})/(\d{4})$""").find(t)
        if (m != null) {
            val v = m.destructured.toList().map { it.toInt() }
            return dung(v[4], v[3], v[2], v[0], v[1])
        }
        m = Regex("""^(\d{1,2})[:hg](\d{2})$""").find(t) ?: return null
        val v = m.destructured.toList().map { it.toInt() }
        val ref = try {
            // The reference is converted to VN time before taking its day, so 20:00Z on one day
            // counts as the next VN day.
            OffsetDateTime.parse(ngayGoc ?: "").atZoneSameInstant(VN)
        } catch (_: Exception) { return null }
        return dung(ref.year, ref.monthValue, ref.dayOfMonth, v[0], v[1])
    }

    // Ráp chuỗi ISO +07:00 nếu ngày giờ hợp lệ (năm 2000..2100), ngược lại null.
    private fun dung(na: Int, th: Int, ng: Int, gi: Int, ph: Int): String? {
        // Regex groups are digits only, so no value can be negative.
        if (gi > 23 || ph > 59) return null
        if (th !in 1..12 || ng !in 1..31 || na !in 2000..2100) return null
        // LocalDate.of only validates here; a day the month lacks, such as 31 in month 2, throws
        // and yields null.
        return try { LocalDate.of(na, th, ng)
            "%04d-%02d-%02dT%02d:%02d:00+07:00".format(Locale.ROOT, na, th, ng, gi, ph)
        } catch (_: Exception) { null }
    }

    /** Hạn dạng YYYY-MM-DD sang DD/MM/YYYY. "" nếu không đúng dạng. */
    fun chuHan(han: String?): String = if (Regex("""^\d{4}-\d{2}-\d{2}$""").matches(han ?: ""))
        "${han!!.substring(8)}/${han.substring(5, 7)}/${han.substring(0, 4)}" else ""

    /**
     * Chữ DD/MM hoặc DD/MM/YYYY (phân cách / . -) sang YYYY-MM-DD.
     * null nếu ô trống; SAI nếu không đọc được hoặc ngày không có thật.
     * Thiếu năm thì dùng namMacDinh.
     */
    fun hanTuChu(s: String, namMacDinh: Int): String? {
        val t = s.trim()
        if (t.isEmpty()) return null
        // The year must have four digits; anything else returns SAI.
        val m = Regex("""^(\d{1,2})[/.-](\d{1,2})(?:[/.-](\d{4}))?$""").find(t) ?: return SAI
        val ng = m.groupValues[1].toInt()
        val th = m.groupValues[2].toInt()
        // Group 3 is empty when no year was typed.
        val na = m.groupValues[3].ifEmpty { namMacDinh.toString() }.toInt()
        return try { LocalDate.of(na, th, ng).toString() } catch (_: Exception) { SAI }
    }

    /** Năm của một mốc ISO theo giờ VN; không đọc được thì trả năm hiện tại theo giờ VN. */
    fun namCua(iso: String?): Int = try {
        OffsetDateTime.parse(iso ?: "").atZoneSameInstant(VN).year
    } catch (_: Exception) { LocalDate.now(VN).year }

    /** Các dòng không rỗng (đã bỏ khoảng trắng hai đầu). */
    fun dong(s: String): List<String> = s.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Danh sách người sang chữ, mỗi người một dòng. */
    fun chuNguoi(a: JSONArray?): String {
        val arr = a ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val x = arr.opt(i)
            when (x) {
                is JSONObject -> QuyTacLichHop.dongNguoi(x)
                is String -> x
                else -> null
            }?.trim()?.takeIf { it.isNotBlank() }
        }.joinToString("\n")
    }

    /** Chữ nhiều dòng sang danh sách người; dòng không đọc được bị bỏ qua. */
    fun dsNguoi(s: String): JSONArray =
        JSONArray(dong(s).mapNotNull { HopHienThi.nguoi(it) })

    /** Danh sách dòng sang chữ: lấy "ten", trống thì lấy "text"; mỗi mục một dòng. */
    fun chuDong(a: JSONArray?): String {
        val arr = a ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val x = arr.opt(i)
            when (x) {
                is JSONObject -> chuoi(x, "ten").ifBlank { chuoi(x, "text") }
                is String -> x
                else -> null
            }?.trim()?.takeIf { it.isNotBlank() }
        }.joinToString("\n")
    }

    /** Các ý chính sang chữ, mỗi ý một dòng. */
    fun chuYChinh(a: JSONArray?): String {
        val arr = a ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { chuoi(it, "text") }?.trim()?.takeIf { it.isNotBlank() }
        }.joinToString("\n")
    }

    /**
     * Ráp danh sách ý chính mới từ các dòng đã sửa, giữ "moc" của ý cũ.
     * Mỗi dòng mới trước hết ghép với ý cũ chưa dùng có cùng chữ; dòng chưa ghép được
     * thì lấy ý cũ cùng vị trí nếu vị trí đó chưa bị dùng.
     */
    @Throws(JSONException::class)
    fun yChinhMoi(cu: JSONArray?, dongMoi: List<String>): JSONArray {
        // Non-object entries are dropped here, so positions in co can be lower than in cu.
        val co = (0 until (cu?.length() ?: 0)).mapNotNull { cu?.optJSONObject(it) }
        val dungMoc = LinkedHashSet<Int>()
        // First pass pairs each new line with the first unused old item of identical trimmed text.
        // For old ["A","B"] and new ["B","C"], "B" takes old 1, so "C" at index 1 finds old 1 used
        // and gets no moc.
        val map = dongMoi.map { dong ->
            co.indices.firstOrNull { it !in dungMoc && chuoi(co[it], "text").trim() == dong }
                ?.also { dungMoc.add(it) }
        }.toMutableList()
        // Position fallback runs only after all text matches are claimed, so a moved line keeps
        // its own moc rather than losing it to whichever line now sits at its old index.
        dongMoi.indices.forEach { i ->
            if (map[i] == null && i < co.size && i !in dungMoc) { map[i] = i; dungMoc.add(i) }
        }
        return JSONArray(dongMoi.mapIndexed { i, dong ->
            JSONObject().put("text", dong).apply {
                map[i]?.let { chuoiHoacNull(co[it], "moc")?.let { m -> put("moc", m) } }
            }
        })
    }
}
