package vn.elmemex.app

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject

/**
 * Đối chiếu sự kiện mong muốn (đọc từ mảng) với sự kiện đang có trên lịch của máy,
 * rồi lập kế hoạch tạo / sửa / xoá / đổi hạn.
 */
object DoiChieuLich {
    /** Đầu đánh dấu khóa trong mô tả sự kiện. */
    const val DAU = "#TKAW:"

    /** Khớp token khóa trong «mo_ta», dù còn dòng khác/khoảng trắng theo sau. */
    private val RE_DAU = Regex("""#TKAW:(\S+)""")

    /** Trích mã khóa từ mô tả sự kiện lịch; null nếu mô tả không có dấu khóa. */
    fun khoaTrongMoTa(moTa: String?): String? =
        moTa?.let { RE_DAU.find(it)?.groupValues?.get(1) }

    /** Thêm đầu mã khóa vào mô tả. Đã đủ rồi thì trả nguyên — không đè lần hai. */
    fun moTaCoDau(moTa: String, khoa: String): String =
        if (khoaTrongMoTa(moTa) == khoa) moTa else "${moTa.trimEnd()}${if (moTa.isBlank()) "" else "\n\n"}$DAU$khoa"

    /** Đọc thời điểm từ mảng: «YYYY-MM-DD» (cả ngày) hoặc «…ISO offset…». */
    fun docThoiDiem(s: String?, caNgay: Boolean): Long? {
        val t = s?.trim().orEmpty()
        if (t.isBlank()) return null
        return if (caNgay) {
            try {
                // Only the first 10 characters are read, so a full timestamp also works for
                // all-day events; the start is midnight UTC.
                LocalDate.parse(t.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            } catch (_: Exception) { null }
        } else {
            try {
                OffsetDateTime.parse(t).toInstant().toEpochMilli()
            } catch (_: Exception) { null }
        }
    }

    /** Dựng một sự kiện từ JSON của mảng. null nếu thiếu ý nghĩa (không khóa, không giờ bắt đầu). */
    fun suKienTuJson(o: JSONObject): SuKienLich? {
        val khoa = o.chuoi("khoa").trim()
        // Khóa trống hoặc có khoảng trắng thì bỏ qua.
        if (khoa.isBlank() || khoa.any { it.isWhitespace() }) return null
        val caNgay = o.optBoolean("ca_ngay", false)
        val bd = docThoiDiem(o.chuoiHoacNull("bat_dau"), caNgay) ?: return null
        val ktRaw = docThoiDiem(o.chuoiHoacNull("ket_thuc"), caNgay)
        // Thiếu/sai kết thúc thì đặt thời lượng mặc định: cả ngày = 1 ngày, có giờ = 30 phút.
        val ketThucMacDinh = bd + if (caNgay) 24 * 3600_000L else 30 * 60_000L
        // An end not after the start counts as missing. For example, an all-day start gets +86 400
        // 000 ms.
        val kt = ktRaw?.takeIf { it > bd } ?: ketThucMacDinh
        val nhac = o.optJSONArray("nhac")
        val dsNhac = buildList {
            for (i in 0 until (nhac?.length() ?: 0)) {
                val n = nhac?.optJSONObject(i) ?: continue
                val phut = n.soNguyenHoacNull("phut") ?: continue
                if (phut !in 0..40320) continue // âm hoặc quá 4 tuần là dữ liệu hỏng
                add(NhacLich(phut, if (n.chuoi("cach").equals("email", true)) "email" else "popup"))
            }
        }.distinct().take(TOI_DA_NHAC)
        return SuKienLich(
            khoa = khoa,
            maViec = o.chuoiHoacNull("ma_viec"),
            maMoc = o.chuoiHoacNull("ma_moc"),
            loai = o.chuoi("loai_su_kien"),
            tieuDe = o.chuoi("tieu_de").ifBlank { "Thư ký AWord" },
            batDauMs = bd,
            ketThucMs = kt,
            caNgay = caNgay,
            // Bỏ tiền tố «RRULE:» nếu có.
            rrule = o.chuoiHoacNull("rrule")?.trim()?.removePrefix("RRULE:")?.takeIf { it.isNotBlank() },
            mau = o.chuoiHoacNull("mau"),
            nhac = dsNhac,
            moTa = moTaCoDau(o.chuoi("mo_ta"), khoa),
            ban = o.optBoolean("ban", true),
        )
    }

    /** Đọc phiên và danh sách sự kiện mong muốn; khóa trùng thì giữ sự kiện đầu tiên. */
    fun docMongMuon(o: JSONObject): Pair<String, List<SuKienLich>> {
        val mang = o.optJSONArray("su_kien")
        val ds = buildList {
            // Non-object entries and entries without a key or valid start are skipped.
            for (i in 0 until (mang?.length() ?: 0)) suKienTuJson(mang?.optJSONObject(i) ?: continue)?.let { add(it) }
        }
        // distinctBy keeps the first event for each key.
        return o.chuoi("phien") to ds.distinctBy { it.khoa }
    }

    /**
     * Tách thời điểm kết thúc thành (ngày, giờ "HH:mm").
     *
     * Cả ngày: kết thúc là nửa mở nên lùi 1 ms để lấy ngày cuối, giờ là "17:00".
     * Có giờ: ngày và giờ theo múi giờ Việt Nam.
     */
    fun hanTuKetThuc(ketThucMs: Long, caNgay: Boolean): Pair<LocalDate, String> = if (caNgay) {
        // All-day ends are exclusive midnight UTC, so stepping back 1 ms lands on the last covered
        // day. For example, a one-day event ending at the next midnight yields its own date.
        Instant.ofEpochMilli(ketThucMs - 1).atZone(ZoneOffset.UTC).toLocalDate() to "17:00"
    } else {
        val z = Instant.ofEpochMilli(ketThucMs).atZone(TgVN.MUI)
        z.toLocalDate() to String.format(Locale.ROOT, "%02d:%02d", z.hour, z.minute)
    }

    /**
     * Lập kế hoạch đồng bộ giữa sự kiện mong muốn và sự kiện trên máy.
     *
     * Quy tắc:
     * - Khóa trùng trên máy → giữ sự kiện đã ghi nhận (không có thì lấy id nhỏ nhất), xoá phần còn lại.
     * - Chưa có trên máy → TẠO.
     * - Sự kiện không lặp, có ghi nhận, bắt đầu trên máy khác cả ghi nhận lẫn mong muốn, và hạn
     *   khác nhau → ĐỔI HẠN.
     * - Khóa nằm trong `boQuaSua` → không sửa, chỉ cập nhật ghi nhận.
     * - Vân tay, bắt đầu, tiêu đề, kết thúc hoặc rrule khác → SỬA.
     * - Có trên máy mà không còn trong mong muốn → XOÁ, trừ sự kiện không lặp bắt đầu ngoài
     *   cửa sổ [tuMs, denMs).
     */
    fun doiChieu(
        mongMuon: List<SuKienLich>,
        trenMay: List<SuKienTrenMay>,
        anhXa: Map<String, GhiNhanLich>,
        tuMs: Long,
        denMs: Long,
        boQuaSua: Set<String> = emptySet(),
    ): KeHoachLich {
        val viec = mutableListOf<ViecLich>()
        val ghiNhanMoi = HashMap<String, GhiNhanLich>()

        val theoKhoa = trenMay.groupBy { it.khoa }
        val lienKet = HashMap<String, SuKienTrenMay>() // khoa → sự kiện còn được theo dõi
        for ((khoa, dsCungKhoa) in theoKhoa) {
            // Ưu tiên sự kiện đã ghi nhận, không có thì lấy id nhỏ nhất.
            val da = anhXa[khoa]?.let { ng -> dsCungKhoa.firstOrNull { it.id == ng.id } }
            // groupBy never yields an empty group, so minBy cannot throw here.
            val giu = da ?: dsCungKhoa.minBy { it.id }
            lienKet[khoa] = giu
            // Các bản trùng còn lại bị xoá.
            dsCungKhoa.filter { it.id != giu.id }
                .forEach { viec.add(ViecLich.Xoa(it.id, khoa)) }
        }

        val duocGiao = HashSet<String>()
        for (muon in mongMuon) {
            duocGiao.add(muon.khoa)
            val cu = lienKet[muon.khoa]
            if (cu == null) {
                viec.add(ViecLich.Tao(muon)); continue
            }
            // The record is trusted only when it points at the kept event; a record for a deleted
            // duplicate is ignored.
            val ghi = anhXa[muon.khoa]?.takeIf { it.id == cu.id }

            // Sự kiện đã bị dời trên máy: bắt đầu khác cả ghi nhận lẫn mong muốn.
            if (muon.coTheDoiHan &&
                cu.rrule == null &&
                ghi != null &&
                cu.batDauMs != ghi.batDauMs &&
                cu.batDauMs != muon.batDauMs
            ) {
                // If the device has no end, the desired duration is reused from the moved start.
                // For example, a start at 09:00 with a desired 30-minute length gives 09:30.
                val cuKetThuc = cu.ketThucMs ?: (cu.batDauMs + (muon.ketThucMs - muon.batDauMs))
                val hanCu = hanTuKetThuc(cuKetThuc, cu.caNgay)
                val hanMoi = hanTuKetThuc(muon.ketThucMs, muon.caNgay)
                // A moved start with the same (date, time) due point needs no reschedule and falls
                // through to the normal comparison.
                if (hanCu != hanMoi) {
                    viec.add(
                        ViecLich.DoiHan(
                            muon.khoa,
                            muon.maViec!!,
                            cu.id,
                            hanMoi.first,
                            hanCu.first,
                            hanCu.second.takeIf { !cu.caNgay && it != hanMoi.second },
                            cu.batDauMs,
                        )
                    )
                    // The device start is recorded with the old fingerprint, so the next pass sees
                    // start equal to record and does not reschedule again.
                    ghiNhanMoi[muon.khoa] = GhiNhanLich(cu.id, cu.batDauMs, ghi.vanTay)
                    continue
                }
            }

            // Bỏ qua sửa: giữ nguyên sự kiện, chỉ cập nhật ghi nhận.
            if (muon.khoa in boQuaSua) {
                // With nothing recorded, the empty fingerprint never equals a real one, so a later
                // pass without the skip will issue an edit.
                ghiNhanMoi[muon.khoa] = ghi ?: GhiNhanLich(cu.id, cu.batDauMs, "")
                continue
            }

            // Khớp khi vân tay, bắt đầu, tiêu đề, kết thúc và rrule đều như cũ.
            val khopUu = ghi != null &&
                ghi.vanTay == muon.vanTay &&
                cu.batDauMs == muon.batDauMs &&
                cu.tieuDe == muon.tieuDe
            // End is compared only for non-recurring events whose device end is known; otherwise
            // it counts as matching.
            val khopKetThuc = if (muon.rrule == null && cu.ketThucMs != null) (cu.ketThucMs == muon.ketThucMs) else true
            val khop = khopUu && khopKetThuc && (cu.rrule ?: "") == (muon.rrule ?: "")

            if (!khop) viec.add(ViecLich.Sua(cu.id, muon))
            // The record always takes the desired start and fingerprint, whether or not an edit
            // was queued.
            ghiNhanMoi[muon.khoa] = GhiNhanLich(cu.id, muon.batDauMs, muon.vanTay)
        }

        // Only kept events are checked, because extra duplicates were already queued for deletion
        // above.
        lienKet.forEach { (khoa, cu) ->
            if (khoa in duocGiao) return@forEach
            // Sự kiện không lặp bắt đầu ngoài cửa sổ [tuMs, denMs) thì giữ lại.
            if (cu.rrule == null && (cu.batDauMs < tuMs || cu.batDauMs >= denMs)) return@forEach
            viec.add(ViecLich.Xoa(cu.id, khoa))
        }

        return KeHoachLich(viec, ghiNhanMoi)
    }

    /** Đếm số việc theo từng loại. */
    fun demViec(ds: List<ViecLich>) = mapOf(
        "tao" to ds.count { it is ViecLich.Tao },
        "sua" to ds.count { it is ViecLich.Sua },
        "xoa" to ds.count { it is ViecLich.Xoa },
        "doi_han" to ds.count { it is ViecLich.DoiHan },
    )

    const val TOI_DA_NHAC = 5
}
