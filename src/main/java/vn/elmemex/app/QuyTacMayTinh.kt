package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic thuần cho phần "Máy tính của em": đọc JSON trạng thái máy tính và dựng các
 * chuỗi hiển thị (chip, dòng máy, dòng việc gần đây).
 */
object QuyTacMayTinh {

    /** Lấy (mã máy, tên) từ `may_tinh` của tin; null nếu thiếu hoặc mã không hợp lệ. */
    fun mayCuaTin(nd: JSONObject?): Pair<String, String>? {
        val m = nd?.optJSONObject("may_tinh") ?: return null
        val id = chuoi(m, "id").trim()
        if (!laMaMay(id)) return null
        return id to chuoi(m, "ten").trim()
    }

    // Mã máy: đúng 12 ký tự thập lục phân viết thường.
    private val MAU_MA_MAY = Regex("^[0-9a-f]{12}$")

    /** Đọc trạng thái máy tính từ JSON web; phần tử `may` hỏng thì bỏ qua, không làm mất cả danh sách. */
    fun docMayTinhCuaToi(gocWeb: JSONObject?): TrangThaiPc? {
        val o = gocWeb ?: return null
        // A missing `ok` counts as success.
        if (!o.optBoolean("ok", true)) return null
        // Without a `may` array there is no state at all, not an empty one.
        val arr = o.optJSONArray("may") ?: return null
        val may = buildList<MayTinh> {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                add(MayTinh(
                    id = idChuoi(m, "id") ?: "may_$i",
                    ten = chuoi(m, "ten_may").trim().ifBlank { chuoi(m, "ten").trim() }.ifBlank { "Máy tính" },
                    loai = chuoi(m, "loai").trim(),
                    trucTuyen = m.optBoolean("truc_tuyen", false),
                    lanCuoi = chuoiHoacNull(m, "lan_cuoi"),
                    cheDoViec = if (chuoi(m, "che_do_viec").trim() == "rieng") "rieng" else "chung",
                    mayId = chuoiHoacNull(m, "may_id")?.trim()?.takeIf(::laMaMay),
                ))
            }
        }
        val hd = o.optJSONObject("hoat_dong")
        val cho = docDsHoatDong(hd?.optJSONArray("hang_cho"))
        return TrangThaiPc(
            may = may,
            tramTrucTuyen = if (o.has("tram_truc_tuyen")) o.optBoolean("tram_truc_tuyen") else may.any { it.loai == "tram" && it.trucTuyen },
            awordTrucTuyen = if (o.has("aword_truc_tuyen")) o.optBoolean("aword_truc_tuyen") else may.any { it.loai == "aword" && it.trucTuyen },
            hienTai = docHoatDong(hd?.optJSONObject("hien_tai")),
            hangCho = cho,
            ganDay = docDsHoatDong(hd?.optJSONArray("gan_day")).take(20),
            soCho = hd?.optInt("so_cho", cho.size) ?: 0,
            tuMayChu = true,
        )
    }

    fun laMaMay(s: String?) = s != null && MAU_MA_MAY.matches(s)

    /** Các máy chế độ riêng có mã máy hợp lệ, mỗi mã một lần. */
    fun mayRieng(tt: TrangThaiPc?): List<MayTinh> = (tt?.may ?: emptyList())
        .filter { it.cheDoViec == "rieng" && laMaMay(it.mayId) }
        .distinctBy { it.mayId }

    /** Phần tên sau dấu " · " cuối cùng; rỗng thì dùng cả tên, rồi "Máy tính". */
    fun tenMayNgan(ten: String) = ten.substringAfterLast(" · ").trim().ifBlank { ten.trim() }.ifBlank { "Máy tính" }

    /** Đọc id dạng số hoặc chuỗi; null nếu thiếu, null hoặc rỗng. */
    private fun idChuoi(m: JSONObject, khoa: String): String? {
        // isNull is true both for a missing key and for JSON null.
        val v = if (m.isNull(khoa)) null else m.opt(khoa)
        // Numbers are truncated toward zero, so 12.7 becomes "12".
        return when (v) {
            is Number -> v.toLong().toString()
            is String -> v.trim().ifBlank { null }
            else -> null
        }
    }

    fun docHoatDong(o: JSONObject?): HoatDong? = o?.let {
        val moTa = chuoi(it, "mo_ta").trim()
        // An activity without a description is dropped entirely, including from lists.
        if (moTa.isBlank()) null
        else HoatDong(
            loai = chuoi(it, "loai").trim(),
            moTa = moTa,
            buoc = chuoi(it, "buoc").trim(),
            batDau = chuoiHoacNull(it, "bat_dau") ?: chuoiHoacNull(it, "luc_nhan"),
            xong = chuoiHoacNull(it, "xong"),
            ketQua = chuoi(it, "ket_qua").trim(),
            tomTat = chuoi(it, "tom_tat").trim(),
            lenhId = idChuoi(it, "lenh_id"),
            maViec = chuoiHoacNull(it, "ma_viec")?.trim(),
        )
    }

    private fun docDsHoatDong(a: JSONArray?): List<HoatDong> = buildList {
        for (i in 0 until (a?.length() ?: 0)) docHoatDong(a?.optJSONObject(i))?.let(::add)
    }

    /** Dựng trạng thái chỉ từ danh sách hiện diện: không có hoạt động, không đánh dấu là lấy từ máy chủ. */
    fun tuHienDien(ds: List<DauCuoi>): TrangThaiPc {
        // Only these three types become machines; others are ignored.
        val may = ds.filter { it.loai == "tram" || it.loai == "aword" || it.loai == "bo_quet" }
            .map { MayTinh(it.id.toString(), it.ten.ifBlank { tenLoai(it.loai) }, it.loai, it.trucTuyen, it.lanCuoi) }
        return TrangThaiPc(
            may = may,
            tramTrucTuyen = may.any { it.loai == "tram" && it.trucTuyen },
            awordTrucTuyen = may.any { it.loai == "aword" && it.trucTuyen },
            hienTai = null, hangCho = emptyList(), ganDay = emptyList(), soCho = 0, tuMayChu = false,
        )
    }

    /** Áp một tin cập nhật (`hien_tai`, `so_cho`) lên trạng thái sẵn có. */
    fun apTin(tt: TrangThaiPc?, nd: JSONObject): TrangThaiPc {
        // With no prior state, start from an empty state with the station online, marked as from the server.
        val base = tt ?: TrangThaiPc(emptyList(), true, false, null, emptyList(), emptyList(), 0, true)
        // A present `hien_tai` that is JSON null or has a blank `mo_ta` clears the current
        // activity. Only an absent key keeps the old one.
        val hien = if (nd.has("hien_tai")) docHoatDong(nd.optJSONObject("hien_tai")) else base.hienTai
        // A negative or non-numeric `so_cho` becomes 0.
        val cho = if (nd.has("so_cho")) nd.optInt("so_cho", 0).coerceAtLeast(0) else base.soCho
        // An incoming current activity marks the station online. This step only ever raises
        // tramTrucTuyen and never clears it.
        return base.copy(tramTrucTuyen = base.tramTrucTuyen || hien != null, hienTai = hien, soCho = cho)
    }

    // ── Chú thích phòng khách MÁY TÍNH (chip + hàng máy) ──

    /** Tên ngắn của bản AWord, đoán từ tên máy. */
    fun tenAWord(tenMay: String?): String {
        // "aword mini" is checked first, so a name containing both variants maps to mini.
        val ten = PhanTichLenh.boDau(tenMay.orEmpty()).lowercase()
        return when {
            "aword mini" in ten -> "AWord mini"
            "aword pro" in ten -> "AWord Pro"
            else -> "AWord"
        }
    }

    /** Tên AWord chung: ưu tiên các máy đang chạy, rồi mọi máy AWord; không thống nhất thì "AWord". */
    fun tenAWordCua(may: List<MayTinh>): String {
        val cuaAWord = may.filter { it.loai == "aword" }
        // singleOrNull gives null for no names or several different ones. For example, a running
        // "AWord mini" plus an offline "AWord Pro" still yields "AWord mini".
        return cuaAWord.filter { it.trucTuyen }.map { tenAWord(it.ten) }.distinct().singleOrNull()
            ?: cuaAWord.map { tenAWord(it.ten) }.distinct().singleOrNull()
            ?: "AWord"
    }

    /** Mức chip (xem `chip`). */
    enum class Muc { CHUA, TAT, CHAY, BAN, CHO_XAC_NHAN }

    /** Chú thích chip phòng khách; `quay` bật khi đang bận. */
    data class Chip(val muc: Muc, val chu: String, val quay: Boolean)

    /**
     * Ưu tiên: chờ xác nhận > chưa rõ > bận > đang chạy > tắt > chưa kết nối.
     */
    fun chip(tt: TrangThaiPc?, soChoXacNhan: Int): Chip = when {
        /**
         * The count is shown only when more than one item awaits confirmation.
         */
        soChoXacNhan > 0 -> Chip(Muc.CHO_XAC_NHAN,
            "Đang chờ anh xác nhận" + if (soChoXacNhan > 1) " ($soChoXacNhan)" else "", false)
        /**
         * No state at all gives the TAT level but says the status is unknown.
         */
        tt == null -> Chip(Muc.TAT, "PC: chưa rõ", false)
        tt.hienTai != null -> Chip(Muc.BAN, "Đang: ${ngan(tt.hienTai.moTa, 26)}", true)
        tt.tramTrucTuyen || tt.awordTrucTuyen || tt.may.any { it.trucTuyen } ->
            Chip(Muc.CHAY, "PC: Đang chạy", false)
        tt.coMay -> Chip(Muc.TAT, "PC: Tắt", false)
        else -> Chip(Muc.CHUA, "Chưa kết nối máy tính", false)
    }

    /** "<loại> · Đang chạy" / "<loại> · lần cuối <giờ>" / "<loại> · Tắt". */
    fun dongMay(m: MayTinh): String {
        val ten = if (m.loai == "aword") tenAWord(m.ten) else tenLoai(m.loai)
        val trang = when {
            m.trucTuyen -> "Đang chạy"
            else -> TgVN.docIso(m.lanCuoi)?.let { "lần cuối ${TgVN.gioNgay(it)}" } ?: "Tắt"
        }
        return "$ten · $trang"
    }

    /** Tên AWord kèm trạng thái mở/tắt. */
    fun dongAWord(tt: TrangThaiPc): String {
        val ten = tenAWordCua(tt.may)
        val o = if (tt.awordTrucTuyen) "đang mở" else "tắt"
        return "$ten: $o"
    }

    /** Một dòng việc gần đây: "giờ · kết quả · mô tả" (bỏ phần trống). */
    fun dongGanDay(h: HoatDong): String {
        // Finish time is preferred over start time.
        val luc = TgVN.docIso(h.xong ?: h.batDau)
        // Unknown result codes are shown raw, and an empty result is omitted.
        val kq = when (h.ketQua) { "xong" -> "Xong"; "loi" -> "Lỗi"; "huy" -> "Đã hủy"; "" -> null; else -> h.ketQua }
        return listOf(if (luc != null) TgVN.gioNgay(luc) else null, kq, h.moTa)
            .filterNotNull().joinToString(" · ")
    }

    /**
     * Cắt mềm: gộp khoảng trắng, ưu tiên cắt ở ranh giới từ nếu nó không quá gần đầu,
     * rồi thêm "…".
     */
    fun ngan(s: String, toiDa: Int): String {
        val r = s.trim().replace(Regex("\\s+"), " ")
        if (r.length <= toiDa) return r
        // One place is held back for "…", so the result never exceeds toiDa. toiDa must be at
        // least 1 for non-empty input, since take with a negative count throws.
        val cat = r.take(toiDa - 1)
        // Break at the last space only if it sits at index toiDa / 2 or later. Otherwise cut
        // mid-word so a short first word doesn't leave almost nothing. With toiDa = 26, 25
        // characters are kept and a space at index 13 or later is used.
        val choCat = cat.lastIndexOf(' ').takeIf { it >= toiDa / 2 }
        return (if (choCat != null) cat.take(choCat) else cat).trimEnd(' ', ',', ';', ':', '—', '-') + "…"
    }

    /** Tên hiển thị của một loại máy; loại lạ giữ nguyên, rỗng thì "Máy tính". */
    fun tenLoai(loai: String): String = when (loai) {
        "tram" -> "Trạm máy tính"
        "bo_quet" -> "Bộ quét"
        "aword" -> "AWord"
        else -> loai.ifBlank { "Máy tính" }
    }

    /** Ghi chú khi giao lệnh quét lúc trạm đang tắt; null nếu chưa rõ hoặc trạm đang chạy. */
    fun ghiChuQuet(tt: TrangThaiPc?): String? =
        if (tt == null || tt.tramTrucTuyen) null
        else "Máy tính đang tắt — lệnh quét sẽ chạy khi máy mở"

    /** Hướng dẫn kết nối AWord theo tên bản AWord. */
    fun huongDanAWord(ten: String): String = when (ten) {
        "AWord mini" -> "Kết nối AWord mini: trên máy tính mở AWord mini › Thiết lập › Thư ký AWord › Kết nối Thư ký (AWord tự tạo tài khoản), rồi quét mã bằng camera điện thoại."
        "AWord Pro" -> "Kết nối AWord Pro: trên máy tính mở AWord Pro › Thư ký AWord › Kết nối Thư ký, quét mã bằng camera điện thoại, rồi duyệt trên trang web Thư ký."
        else -> "Kết nối AWord: trên máy tính mở AWord mini (Thiết lập › Thư ký AWord) hoặc AWord Pro (Thư ký AWord) › Kết nối Thư ký, rồi quét mã bằng camera điện thoại."
    }
}
