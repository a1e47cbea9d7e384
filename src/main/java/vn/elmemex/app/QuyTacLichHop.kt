package vn.elmemex.app

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Quy tắc lịch họp & tạo cuộc họp — THUẦN (chỉ đọc/dựng JSON): đọc JSON → dòng /
 * người tham dự, dựng lệnh tạo họp từ preview, gác hợp lệ, dựng san, rút tên tài liệu
 * cho ghi âm.
 */
object QuyTacLichHop {

    /** Trạng thái cuộc họp = "dự kiến" (chưa ghi). */
    const val DU_KIEN = "du_kien"

    /** Mã loại "tạo họp". */
    const val LOAI_TAO_HOP = "tao_hop"

    /** id cuộc họp = 16 ký tự hex thường. */
    private val ID_HOP = Regex("^[0-9a-f]{16}$")

    // ---------------- Đọc mảng hop_sap_toi -----
    fun docHopSapToi(a: JSONArray?): List<HopSapToi> {
        val ds = ArrayList<HopSapToi>()
        for (i in 0 until (a?.length() ?: 0)) {
            // The `!!` cannot fail: the loop only runs when the array is non-null. Entries that
            // are not objects are skipped.
            val o = a!!.optJSONObject(i) ?: continue
            val id = chuoi(o, "id")?.trim().orEmpty()
            // CHỈ GIỮ id đúng mẫu — id lạc khuôn (rỗng / ký tự lạ) → BỎ HẲN.
            if (!ID_HOP.matches(id)) continue
            // An explicit null or missing so_tai_lieu becomes 0, and a negative count is clamped
            // to 0, so dongPhu never shows a non-positive count.
            ds.add(
                HopSapToi(
                    id = id,
                    ten = chuoi(o, "ten")?.trim().orEmpty().ifBlank { "Cuộc họp" },
                    batDau = chuoi(o, "bat_dau")?.trim().orEmpty(),
                    diaDiem = chuoi(o, "dia_diem")?.trim().orEmpty(),
                    soVb = chuoi(o, "so_vb")?.trim().orEmpty(),
                    maViec = chuoi(o, "ma_viec")?.trim().orEmpty(),
                    soTaiLieu = if (o.isNull("so_tai_lieu")) 0 else o.optInt("so_tai_lieu", 0).coerceAtLeast(0),
                ),
            )
        }
        // Sắp tới trước; ISO lỗi/rỗng xuống CUỐI (MAX).
        return ds.sortedBy { TgVN.docIso(it.batDau) ?: Long.MAX_VALUE }
    }

    // ------------- Nhãn giờ NGẮN ("16:00 hôm nay") ---------------
    /**
     * THUẦN (test được với `homNay` cố định) — nhãn rút gọn một dòng "HH:mm theo ngày":
     * mốc hôm nay/ngày mai/hôm qua hiện GIỜ + nhãn ngày; mốc khác thêm "<thứ> <ngày ngắn>".
     * Giờ hiện theo múi VN. ISO trắng/lỗi → trả lại CHÍNH CHUỖI cũ.
     *
     * @param homNay ngày lịch TRONG MÚI VN.
     */
    fun nhanGio(batDau: String, homNay: LocalDate): String {
        // This returns the input unchanged, so a blank or unparseable start shows as the raw text
        // rather than a wrong time.
        val t = TgVN.docIso(batDau) ?: return batDau
        val z = Instant.ofEpochMilli(t).atZone(TgVN.MUI)
        val gio = "%02d:%02d".format(z.hour, z.minute)
        // The date is taken after converting to TgVN.MUI. An instant late in the UTC day can
        // therefore count as "ngày mai" here.
        val ngay = z.toLocalDate()
        return when (ngay) {
            homNay -> "$gio hôm nay"
            homNay.plusDays(1) -> "$gio ngày mai"
            homNay.minusDays(1) -> "$gio hôm qua"
            else -> "$gio ${TgVN.thuDoc(ngay)} ${TgVN.ngayNgan(ngay)}"
        }
    }

    // ---------------- Dòng phụ (ghép phần có nghĩa) -----------
    fun dongPhu(h: HopSapToi): String = listOf(
        h.diaDiem.takeIf { it.isNotBlank() },
        if (h.soTaiLieu > 0) "${h.soTaiLieu} tài liệu" else null,
        h.soVb.takeIf { it.isNotBlank() },
    ).filterNotNull().joinToString(" · ")

    // ---------------------------- Danh sách cuộc họp -------------
    /**
     * Chia dòng cuộc họp thành (đã lên lịch, đã ghi). CHỈ đúng chuỗi `"du_kien"`
     * mới vào nhóm lịch; mọi cái KHÁC vào nhóm đã ghi. Nhóm lịch sắp theo giờ bắt đầu,
     * sớm trước.
     */
    fun chiaNhom(ds: List<DongHop>): Pair<List<DongHop>, List<DongHop>> {
        // The match is exact and case-sensitive. docDong trims trang_thai, so surrounding spaces
        // still match. daGhi keeps its input order.
        val (lich, daGhi) = ds.partition { it.trangThai == DU_KIEN }
        // Unreadable starts sort last. sortedBy is stable, so equal starts keep their input order.
        return lich.sortedBy { TgVN.docIso(it.batDau) ?: Long.MAX_VALUE } to daGhi
    }

    fun docDong(o: JSONObject): DongHop? {
        val id = chuoi(o, "id")?.trim().orEmpty()
        // Không id → bỏ.
        if (id.isBlank()) return null
        return DongHop(
            id = id,
            ten = chuoi(o, "ten")?.trim().orEmpty().ifBlank { "Cuộc họp" },
            trangThai = chuoi(o, "trang_thai")?.trim().orEmpty(),
            batDau = chuoi(o, "bat_dau")?.trim().orEmpty(),
        )
    }

    // ---------------- Bắt đầu ghi ---------------------

    /** Gói lệnh bắt đầu: cờ đã thông báo ghi âm + thông tin (nếu có). */
    fun thanBatDau(thongTin: JSONObject?): JSONObject = JSONObject().apply {
        put("da_thong_bao_ghi_am", true)
        if (thongTin != null) put("thong_tin", thongTin)
    }

    /**
     * Gác kết quả lệnh bắt đầu TRƯỚC khi mở màn ghi:
     *  • ok:true + trang_thai == "dang_ghi" → (true, null);
     *  • ok:true + trạng thái khác → (false, câu báo cuộc họp đã ghi trước đó);
     *  • còn lại → (false, null).
     */
    fun sauBatDau(o: JSONObject?): Pair<Boolean, String?> {
        val hop = o?.optJSONObject("hop")
        // A missing "hop" or trang_thai yields "". So ok:true without a status still reports the
        // meeting as already recorded.
        val trangThai = hop?.let { chuoi(it, "trang_thai") }.orEmpty()
        return when {
            // A missing "ok" counts as false.
            o != null && o.optBoolean("ok", false) ->
                if (trangThai == "dang_ghi") true to null
                else false to "Cuộc họp này đã ghi trước đó — mở kết quả họp"
            else -> false to null
        }
    }

    /** "Gọi Họ tên, Chức vụ" cho thành phần/chủ trì. */
    fun dongNguoi(o: JSONObject?): String {
        if (o == null) return ""
        // Blank parts are dropped, so there is never a stray space or ", ". All parts blank gives
        // "".
        val ten = listOf(
            chuoi(o, "goi")?.trim().orEmpty(),
            chuoi(o, "ho_ten")?.trim().orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" ")
        return listOf(ten, chuoi(o, "chuc_vu")?.trim().orEmpty())
            .filter { it.isNotBlank() }.joinToString(", ")
    }

    /**
     * Dựng 5 cột san. Các ô rỗng GIỮ Ô TRỐNG (đủ số cột).
     */
    fun dienSan(hop: JSONObject): List<String> {
        // A missing thong_tin is treated as empty, so the list still has 5 cells.
        val tt = hop.optJSONObject("thong_tin") ?: JSONObject()
        return listOf(
            chuoi(hop, "ten")?.trim().orEmpty(),
            chuoi(tt, "dia_diem")?.trim().orEmpty(),
            dongNguoi(tt.optJSONObject("chu_tri")),
            dienSanDong(tt, "thanh_phan", nguoi = true),
            dienSanDong(tt, "chuong_trinh", nguoi = false),
        )
    }

    private fun dienSanDong(obj: JSONObject, key: String, nguoi: Boolean): String {
        val a = obj.optJSONArray(key)
        val ds = ArrayList<String>()
        for (i in 0 until (a?.length() ?: 0)) {
            // Items may be objects or plain strings. Numbers, nulls and nested arrays are dropped.
            // Each kept item becomes one line of the cell.
            val ten = when (val ph = a!!.opt(i)) {
                is JSONObject -> if (nguoi) dongNguoi(ph) else chuoi(ph, "ten")
                is String -> ph
                else -> null
            }?.trim().takeUnless { it.isNullOrBlank() } ?: continue
            ds.add(ten)
        }
        return ds.joinToString("\n")
    }

    /** Tên tài liệu đính kèm — bỏ rỗng. */
    fun tenTaiLieu(hop: JSONObject): List<String> {
        val a = hop.optJSONArray("tai_lieu")
        val ds = ArrayList<String>()
        for (i in 0 until (a?.length() ?: 0)) {
            val ten = a!!.optJSONObject(i)?.let { chuoi(it, "ten") }?.trim()
                ?.takeIf { it.isNotBlank() } ?: continue
            ds.add(ten)
        }
        return ds
    }

    // ---------------- Gác hợp lệ / tạo họp từ preview -------------------

    /** Cuộc họp hợp lệ? cần ten + (khoa||doc_id||so_vb) + bat_dau đọc được. */
    fun hopHopLe(o: JSONObject?): Boolean {
        if (o == null) return false
        // The fallback order is khoa, then doc_id, then so_vb; a blank value moves on to the next
        // key. Only one of them needs to be non-blank.
        val khoa = chuoi(o, "khoa").takeUnless { it.isNullOrBlank() } ?: chuoi(o, "doc_id")
        val soVb = khoa.takeUnless { it.isNullOrBlank() } ?: chuoi(o, "so_vb")
        return !chuoi(o, "ten").isNullOrBlank()
            && !soVb.isNullOrBlank()
            && TgVN.docIso(chuoi(o, "bat_dau").orEmpty()) != null
    }

    /**
     * Thân lệnh tạo họp = bản sao của hop + hoi_id (tối đa 120 ký tự, nếu có).
     */
    @Throws(JSONException::class)
    fun thanTaoHop(hop: JSONObject, hoiId: String?): JSONObject {
        // The string round-trip makes a deep copy, so adding hoi_id never changes the caller's
        // hop.
        val o = JSONObject(hop.toString())
        // A blank hoiId is omitted, not sent empty. A longer one is cut to its first 120
        // characters.
        if (!hoiId.isNullOrBlank()) o.put("hoi_id", hoiId.take(120))
        return o
    }
}
