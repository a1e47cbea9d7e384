package vn.elmemex.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// Chuẩn hoá, đọc JSON đề xuất và dựng JSON cho việc cá nhân (nhóm CN).
object ViecCaNhan {

    const val NHOM_CN = "CN"
    const val NGUON = "Cá nhân"
    const val TOI_DA_DE_XUAT = 10       // ≤10 đề xuất mỗi lần đọc
    const val TOI_DA_CHU = 20000
    const val TOI_DA_TEP = 10 * 1024 * 1024
    const val TOI_DA_NHAC = 5

    // Nhóm: CN đứng trước các nhóm của DeXuatViec
    val MA_NHOM: List<String> = listOf(NHOM_CN) + DeXuatViec.NHOM.keys

    fun tenNhom(ma: String): String =
        if (ma == NHOM_CN) "Việc cá nhân" else DeXuatViec.NHOM[ma] ?: ""

    fun chuanNhom(s: String?): String {
        val v = (s ?: "").trim().uppercase()
        // "CN" alone or followed by a space maps to CN. N1–N7 not followed by another digit goes
        // to DeXuatViec, so "N12" or any other value falls back to CN.
        return if (v == NHOM_CN || v.startsWith("$NHOM_CN ")) NHOM_CN
        else if (Regex("^N[1-7](?![0-9])").containsMatchIn(v)) DeXuatViec.chuanNhom(v)
        else NHOM_CN
    }

    /** "HH:mm" hợp lệ (24h) → chuẩn hoá 2 chữ số; sai/trống → null. Không lưu "sáng"/"chiều". */
    fun chuanGio(s: String?): String? {
        // The hour may have one or two digits and the minute must have exactly two. "7:05" becomes
        // "07:05", while "24:00" and "7:5" give null.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(s?.trim() ?: "") ?: return null
        val h = m.groupValues[1].toInt(); val p = m.groupValues[2].toInt()
        if (h !in 0..23 || p !in 0..59) return null
        return "%02d:%02d".format(Locale.ROOT, h, p)
    }

    /** Nhắc: "yyyy-MM-dd'T'HH:mm" hợp lệ, ≤5, bỏ trùng, sắp tăng dần. */
    fun chuanNhac(ds: List<String>): List<String> =
        ds.mapNotNull { raw ->
            val v = raw.trim()
            if (v.matches(Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?$")))
                // The regex checks only the shape; parsing rejects impossible dates such as day 30
                // of February. take(16) drops seconds, so ":45" and ":00" variants of one minute
                // merge in distinct. The fixed-width ISO text sorts chronologically, so the five
                // kept are the earliest.
                try { LocalDateTime.parse(v.take(16)).toString().take(16) } catch (e: Exception) { null }
            else null
        }.distinct().sorted().take(TOI_DA_NHAC)

    /** "RRULE:FREQ=WEEKLY;…"/"FREQ=MONTHLY;…" thô → null nếu không dùng được (không suy diễn bịa). */
    fun chuanLap(s: String?): String? {
        val v = s?.trim()?.uppercase() ?: return null
        if (v.isBlank()) return null
        val body = v.removePrefix("RRULE:")
        // FREQ must be a whole ";"-separated field, so "FREQ=WEEKLYX" is rejected. The "RRULE:"
        // prefix is always put back.
        return if (body.contains(Regex("(^|;)FREQ=(WEEKLY|MONTHLY)(;|$)"))) "RRULE:$body" else null
    }

    // ── Lặp lại riêng ──────────────────────────────────────────────────

    fun kieuLap(lap: String?): KieuLap = when {
        lap == null -> KieuLap.KHONG
        lap.contains("FREQ=WEEKLY") -> KieuLap.TUAN
        lap.contains("FREQ=MONTHLY") -> KieuLap.THANG
        else -> KieuLap.KHONG
    }

    private val THU = mapOf(
        DayOfWeek.MONDAY to "MO", DayOfWeek.TUESDAY to "TU", DayOfWeek.WEDNESDAY to "WE",
        DayOfWeek.THURSDAY to "TH", DayOfWeek.FRIDAY to "FR", DayOfWeek.SATURDAY to "SA",
        DayOfWeek.SUNDAY to "SU",
    )

    /** chọn Tuần/Tháng → sinh RRULE. ngày mốc = hạn nếu có, không thì hôm nay.
     *  Giữ RRULE cũ nếu vẫn cùng "kiểu". */
    fun dungLap(kieu: KieuLap, han: LocalDate?, homNay: LocalDate, cu: String? = null): String? {
        if (kieu == KieuLap.KHONG) return null
        // An existing rule of the same kind is returned unchanged, so moving the deadline does not
        // recompute BYDAY or BYMONTHDAY.
        if (cu != null && kieuLap(chuanLap(cu)) == kieu) return chuanLap(cu)
        val d = han ?: homNay
        return when (kieu) {
            KieuLap.TUAN -> "RRULE:FREQ=WEEKLY;BYDAY=" + THU[d.dayOfWeek]
            // A reference date on the 24th gives BYMONTHDAY=24; one on a Sunday gives BYDAY=SU.
            KieuLap.THANG -> "RRULE:FREQ=MONTHLY;BYMONTHDAY=${d.dayOfMonth}"
            KieuLap.KHONG -> null
        }
    }

    /** Chuẩn hoá toàn bộ một đề xuất cá nhân. */
    fun chuanHoa(d: DeXuatCaNhan): DeXuatCaNhan {
        // ten and tenDoc fill in for each other when one is blank. If both are blank, ten stays
        // blank and tuJson rejects the item.
        val ten = d.ten.replace(Regex("\\s+"), " ").trim()
        return d.copy(
            ten = ten.ifBlank { d.tenDoc.trim() },
            tenDoc = d.tenDoc.replace(Regex("\\s+"), " ").trim().ifBlank { ten.ifBlank { d.tenDoc.trim() } },
            han = DeXuatViec.chuanHan(d.han),
            gioHan = chuanGio(d.gioHan),
            loai = DeXuatViec.chuanLoai(d.loai),
            nhom = chuanNhom(d.nhom),
            viecCon = d.viecCon.map { it.trim() }.filter { it.isNotBlank() }.take(DeXuatViec.TOI_DA_VIEC_CON),
            nhacRieng = chuanNhac(d.nhacRieng),
            lap = chuanLap(d.lap),
            ghiChu = d.ghiChu.trim(),
            lyDo = d.lyDo.trim(),
        )
    }

    /** Mảng chuỗi (`viec_con`, `nhac_rieng`): chuỗi giữ nguyên, object lấy `ten` không rỗng, phần tử khác bỏ qua. */
    private fun dsChuoi(a: org.json.JSONArray?): List<String> = buildList {
        // The loop runs zero times when a is null, so a!! is reached only with a non-null array.
        for (i in 0 until (a?.length() ?: 0)) {
            // Plain strings are taken as they are, objects contribute their non-blank "ten", and
            // other values are skipped.
            when (val o = a!!.opt(i)) {
                is String -> add(o)
                is JSONObject -> o.chuoi("ten").takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    fun tuJson(o: JSONObject, viTri: Int): DeXuatCaNhan? {
        // A missing or non-positive "dong" falls back to the 1-based array position, e.g. index 2
        // gives 3.
        val dong = o.soNguyenHoacNull("dong")?.takeIf { it >= 1 } ?: (viTri + 1)
        return chuanHoa(DeXuatCaNhan(
            dong = dong,
            ten = o.chuoi("ten"),
            tenDoc = o.chuoi("ten_doc"),
            han = o.chuoiHoacNull("han"),
            gioHan = o.chuoiHoacNull("gio_han"),
            loai = o.chuoi("loai"),
            nhom = o.chuoi("nhom"),
            viecCon = dsChuoi(o.optJSONArray("viec_con")),
            nhacRieng = dsChuoi(o.optJSONArray("nhac_rieng")),
            lap = o.chuoiHoacNull("lap"),
            ghiChu = o.chuoi("ghi_chu"),
            lyDo = o.chuoi("ly_do"),
        )).takeIf { it.ten.isNotBlank() }
    }

    /** Đọc JSON đề xuất cá nhân, tối đa 10 item. */
    fun dsTuJson(o: JSONObject): List<DeXuatCaNhan> {
        val a = o.optJSONArray("de_xuat") ?: return emptyList()
        // The cap applies after non-objects and nameless items are dropped, so rejected entries do
        // not use up any of the 10 places.
        return (0 until a.length()).mapNotNull { tuJson(a.optJSONObject(it) ?: return@mapNotNull null, it) }.take(TOI_DA_DE_XUAT)
    }

    /** Tạo đề xuất từ form thủ công, chuẩn hoá như khi đọc JSON. */
    fun nhapTay(ten: String, han: LocalDate?, nhac: LocalDateTime?): DeXuatCaNhan {
        // Rebuilding from hour and minute drops seconds and nanos, so toString yields exactly
        // "yyyy-MM-ddTHH:mm", the form chuanNhac keeps.
        val nhacStr = nhac?.let { LocalDateTime.of(it.toLocalDate(), LocalTime.of(it.hour, it.minute)).toString().take(16) }
        return chuanHoa(DeXuatCaNhan(
            dong = 1,
            ten = ten,
            tenDoc = "",
            han = han?.toString(),
            gioHan = null,
            loai = "Nhỏ",
            nhom = NHOM_CN,
            viecCon = emptyList(),
            nhacRieng = listOfNotNull(nhacStr),
            lap = null,
            ghiChu = "",
            lyDo = "",
        ))
    }

    /** JSON của một việc cá nhân đã chuẩn hoá. */
    fun viecJson(d0: DeXuatCaNhan, tenGoi: String): JSONObject {
        // The value is normalised again, so every caller's input follows the same rules. Nulls
        // become JSONObject.NULL because org.json's put with null removes the key.
        val d = chuanHoa(d0)
        return JSONObject()
            .put("ten", d.ten)
            .put("ten_doc", d.tenDoc)
            .put("nhom", d.nhom)
            .put("loai", d.loai)
            .put("he_tuan", "Hành chính")
            .put("vai_tro", "Chủ trì")
            .put("dau_moi", tenGoi.trim())
            .put("phoi_hop", "")
            .put("han", d.han ?: JSONObject.NULL)
            .put("gio_han", d.gioHan ?: JSONObject.NULL)
            .put("viec_con", org.json.JSONArray().also { a -> d.viecCon.forEach(a::put) })
            .put("nhac_rieng", org.json.JSONArray().also { a -> d.nhacRieng.forEach(a::put) })
            .put("lap", d.lap ?: JSONObject.NULL)
            .put("ghi_chu", d.ghiChu)
            .put("ly_do", d.lyDo)
            .put("nguon", NGUON)
            .put("vb_giao", org.json.JSONArray())
    }

    /** "2026-05-24T07:30" → "07:30 24/05" để hiện trên thẻ. */
    fun hienNhac(s: String): String = try {
        val dt = LocalDateTime.parse(s.take(16))
        "%02d:%02d %02d/%02d".format(dt.hour, dt.minute, dt.dayOfMonth, dt.monthValue)
    } catch (e: Exception) {
        // Unparseable text is shown unchanged instead of failing.
        s
    }
}
