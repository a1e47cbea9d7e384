package vn.elmemex.app

import java.security.MessageDigest
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quy tắc thuần của mục "Chuẩn bị tuần mới": đọc dữ liệu gợi ý, duyệt danh sách nhiệm vụ,
 * dựng câu chia sẻ/đọc to/yêu cầu lệnh và thân gọi lệnh.
 *
 * Không I/O, không Android.
 */
object QuyTacTuanMoi {

    /**
     * Template ids sent as mau_id. They must match what the command side expects.
     */
    const val MAU_KH = "kh_tuan_toi"
    const val MAU_BC = "bc_tuan"
    /**
     * Caps shared by the request body, the command sentence and the validation message.
     */
    const val TOI_DA_DONG = 12
    const val TOI_DA_TEN = 300

    // ── Đọc contract ───────────────────────────────────────────────────

    private fun soHoacNull(o: JSONObject, k: String): Int? =
        if (o.isNull(k)) null else when (val v = o.opt(k)) {
            is Number -> v.toInt()
            else      -> o.optString(k, "").trim().toIntOrNull()
        }

    private fun dsChuoi(arr: JSONArray?): List<String> {
        val out = mutableListOf<String>()
        for (i in 0 until (arr?.length() ?: 0)) {
            // JSON null entries are skipped, so they never turn into the text "null".
            val s = arr!!.opt(i)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()
            if (!s.isNullOrBlank()) out += s
        }
        return out
    }

    private fun dsObj(arr: JSONArray?): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        for (i in 0 until (arr?.length() ?: 0)) arr?.optJSONObject(i)?.let { out += it }
        return out
    }

    fun docTuan(o: JSONObject?): TuanGy? {
        if (o == null) return null
        val tu = chuoi(o, "tu").trim()
        if (tu.isBlank()) return null
        return TuanGy(
            tu = tu, den = chuoi(o, "den").trim(),
            soTuanHc = soHoacNull(o, "so_tuan_hc"), namHc = soHoacNull(o, "nam_hc"),
            soTuanNh = soHoacNull(o, "so_tuan_nh"), nhan = chuoi(o, "nhan").trim(),
        )
    }

    /** Thiếu id hoặc tên → null. Tên lấy ten_goi_y, trống thì lấy ten. */
    fun docUngVien(o: JSONObject): UngVienTuan? {
        val id = chuoi(o, "id").trim()
        if (id.isBlank()) return null
        // ten_goi_y wins. ten is used only when ten_goi_y is blank.
        val ten = chuoi(o, "ten_goi_y").trim().ifBlank { chuoi(o, "ten").trim() }
        if (ten.isBlank()) return null
        // A missing or unreadable priority becomes 3, and any value is clamped to 1..3.
        return UngVienTuan(
            id = id, tenGoiY = ten,
            nguon = chuoi(o, "nguon").trim(), canCu = dsChuoi(o.optJSONArray("can_cu")),
            lyDo = chuoi(o, "ly_do").trim(),
            uuTien = (soHoacNull(o, "uu_tien") ?: 3).coerceIn(1, 3),
            chon = o.optBoolean("chon", false),
            maViec = chuoiHoacNull(o, "ma_viec")?.trim(), han = chuoiHoacNull(o, "han")?.trim(),
            nhom = chuoiHoacNull(o, "nhom")?.trim(), gopVao = chuoiHoacNull(o, "gop_vao")?.trim(),
            chiDao = chuoiHoacNull(o, "chi_dao")?.trim(),
        )
    }

    /**
     * Phần trăm nguyên trong 0–100. Số nguyên giữ nguyên; số thực ≤ 1 coi là tỷ lệ và nhân 100;
     * chuỗi bỏ dấu "%" rồi đọc như số.
     */
    private fun phanTram(v: Any?): Int? = when (v) {
        is Int, is Long -> (v as Number).toInt().coerceIn(0, 100)
        is Number -> v.toDouble().let { if (it <= 1.0) it * 100 else it }.roundToInt().coerceIn(0, 100)
        is String -> {
            // For example, "75%" gives 75 and "0.4" gives 40 through the Double branch. An Int 1
            // stays 1 but a Double 1.0 becomes 100, and 1.5 rounds to 2.
            val s = v.trim().removeSuffix("%").trim()
            s.toIntOrNull()?.coerceIn(0, 100) ?: s.toDoubleOrNull()?.let { phanTram(it) }
        }
        else -> null
    }

    fun docTongKet(o: JSONObject?): TongKetTuanCu? {
        if (o == null) return null
        val ppcObj = o.optJSONObject("ppc")
        val xong = dsObj(o.optJSONArray("xong")).map {
            TkXong(ma = chuoi(it, "ma").trim(), ten = chuoi(it, "ten").trim(),
                vbPhatHanh = dsChuoi(it.optJSONArray("vb_phat_hanh")))
        }
        val dangLam = dsObj(o.optJSONArray("dang_lam")).map {
            TkDangLam(ma = chuoi(it, "ma").trim(), ten = chuoi(it, "ten").trim(),
                tienDo = phanTram(it.opt("tien_do")), viecCon = chuoi(it, "viec_con").trim())
        }
        val chuaXong = dsObj(o.optJSONArray("chua_xong")).map {
            TkChuaXong(ma = chuoi(it, "ma").trim(), ten = chuoi(it, "ten").trim(),
                tt = chuoi(it, "tt").trim(), han = chuoiHoacNull(it, "han")?.trim(),
                chuyenTiep = it.optBoolean("chuyen_tiep", false))
        }
        val phatSinh = dsObj(o.optJSONArray("phat_sinh")).map {
            TkPhatSinh(ma = chuoiHoacNull(it, "ma")?.trim(), ten = chuoi(it, "ten").trim(),
                nguon = chuoi(it, "nguon").trim(), so = chuoiHoacNull(it, "so")?.trim())
        }
        // isNull is true for a missing key as well as a JSON null. optDouble gives NaN for a
        // non-numeric value, and that is dropped, so tyLe is null unless a real number is present.
        val ppc = TkPpc(ppcObj?.let { soHoacNull(it, "ke_hoach") } ?: 0, ppcObj?.let { soHoacNull(it, "xong") } ?: 0,
            ppcObj?.let { if (it.isNull("ty_le") || !it.has("ty_le")) null else it.optDouble("ty_le").takeIf { d -> !d.isNaN() } })
        return TongKetTuanCu(xong, dangLam, chuaXong, phatSinh, ppc)
    }

    fun docGoiY(o: JSONObject?): GoiYTuan? {
        if (o == null) return null
        val tuanMoi = docTuan(o.optJSONObject("tuan_moi")) ?: return null
        val tep = o.optJSONObject("tep")?.let {
            TepTuan(mau = chuoiHoacNull(it, "mau")?.trim(), moi = chuoi(it, "moi").trim(), daCo = it.optBoolean("da_co", false))
        }
        // distinctBy keeps the first candidate for each id, and later duplicates are dropped.
        return GoiYTuan(
            phienBan = soHoacNull(o, "phien_ban") ?: 1,
            luc = chuoi(o, "luc").trim(), nguon = chuoi(o, "nguon").trim(),
            ngayQuet = chuoiHoacNull(o, "ngay_quet")?.trim(),
            tuanMoi = tuanMoi, tuanCu = docTuan(o.optJSONObject("tuan_cu")),
            ungVien = dsObj(o.optJSONArray("ung_vien")).mapNotNull(QuyTacTuanMoi::docUngVien).distinctBy { it.id },
            daLoai = dsObj(o.optJSONArray("da_loai")).mapNotNull { d ->
                val ten = chuoi(d, "ten").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
                DaLoaiTuan(ten = ten, lyDo = chuoi(d, "ly_do").trim(),
                    maViec = chuoiHoacNull(d, "ma_viec")?.trim(), canCu = dsChuoi(d.optJSONArray("can_cu")))
            },
            cauHoi = dsObj(o.optJSONArray("cau_hoi")).mapIndexedNotNull { i, c ->
                val cau = chuoi(c, "cau").trim().takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
                // Fallback ids follow the position among object entries, so a skipped blank
                // question still uses up its number. For example, the third object gets "q3" even
                // if the second was skipped.
                CauHoiTuan(id = chuoi(c, "id").trim().ifBlank { "q${i + 1}" }, cau = cau, ve = chuoiHoacNull(c, "ve")?.trim())
            },
            tongKet = docTongKet(o.optJSONObject("tong_ket")), tep = tep,
        )
    }

    fun docBanDuyet(o: JSONObject?): BanDuyetTuan? {
        if (o == null) return null
        val dong = dsObj(o.optJSONArray("dong")).mapNotNull { d ->
            val ten = chuoi(d, "ten").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            DongDuyet(id = chuoiHoacNull(d, "id")?.trim(), ten = ten)
        }
        // An approval with no usable rows counts as none, so the list is rebuilt from candidates.
        if (dong.isEmpty()) return null
        // boi có thể là đối tượng {ten, loai} hoặc giá trị đơn.
        val bo = o.opt("boi")
        val boiTen = when (bo) {
            is JSONObject -> chuoi(bo, "ten").ifBlank { chuoi(bo, "loai") }
            null, JSONObject.NULL -> ""
            else -> bo.toString()
        }
        return BanDuyetTuan(dong = dong, luc = chuoi(o, "luc").trim(), boi = boiTen.trim())
    }

    fun docPhanHoi(o: JSONObject?): PhanHoiGoiYTuan? {
        if (o == null) return null
        val goiY = docGoiY(o.optJSONObject("goi_y")) ?: return null
        val tram = o.opt("tram")
        val tenTram = when (tram) {
            is JSONObject -> chuoi(tram, "ten").ifBlank { chuoi(tram, "ten_may") }
            null, JSONObject.NULL -> ""
            else -> tram.toString()
        }
        return PhanHoiGoiYTuan(
            tu = chuoi(o, "tu").trim().ifBlank { goiY.tuanMoi.tu },
            luc = chuoi(o, "luc").trim().ifBlank { goiY.luc },
            tram = tenTram.trim(), goiY = goiY,
            banDuyet = if (o.isNull("ban_duyet")) null else docBanDuyet(o.optJSONObject("ban_duyet")),
        )
    }

    // ── Duyệt danh sách ────────────────────────────────────────────────

    fun phanLoaiLoi(ma: Int, loi: String): LoiGoiYTuan = when {
        // This check must come before the plain 404 test, or every 404 would be read as an old
        // server.
        ma == 404 && loi == "chua_co_goi_y" -> LoiGoiYTuan.CHUA_CO
        ma == 404 || ma == 405 -> LoiGoiYTuan.MAY_CHU_CU
        else -> LoiGoiYTuan.KHAC
    }

    /**
     * Danh sách ban đầu: có bản duyệt thì các dòng đã duyệt (chọn) đứng trước, ứng viên chưa có
     * trong bản duyệt theo sau; không thì ứng viên chọn sẵn đứng trước ứng viên còn lại.
     */
    fun danhSachBanDau(g: GoiYTuan, banDuyet: BanDuyetTuan?): List<DongNhiemVu> =
        if (banDuyet != null && banDuyet.dong.isNotEmpty()) {
            // Approved rows without an id exclude no candidate. A candidate with the same name but
            // a different id is still listed after them.
            val idCu = banDuyet.dong.mapNotNull { it.id }.toSet()
            banDuyet.dong.map { DongNhiemVu(id = it.id, ten = it.ten, chon = true) } +
                g.ungVien.filter { it.id !in idCu }.map { DongNhiemVu(id = it.id, ten = it.tenGoiY, chon = false) }
        } else {
            g.ungVien.filter { it.chon }.map { DongNhiemVu(id = it.id, ten = it.tenGoiY, chon = true) } +
                g.ungVien.filter { !it.chon }.map { DongNhiemVu(id = it.id, ten = it.tenGoiY, chon = false) }
        }

    fun luuTamJson(lucGoiY: String, ds: List<DongNhiemVu>): JSONObject = JSONObject()
        .put("luc_goi_y", lucGoiY)
        .put("dong", JSONArray().also { a -> ds.forEach { a.put(JSONObject().put("id", it.id ?: JSONObject.NULL).put("ten", it.ten).put("chon", it.chon)) } })

    /** Bản lưu tạm chỉ dùng được khi luc_goi_y khớp gợi ý hiện tại; lệch hoặc rỗng → null. */
    fun docLuuTam(o: JSONObject?, lucGoiY: String): List<DongNhiemVu>? {
        // The saved draft must match luc_goi_y exactly. Once a newer suggestion arrives, the draft
        // is ignored.
        if (o == null || chuoi(o, "luc_goi_y") != lucGoiY) return null
        return dsObj(o.optJSONArray("dong")).mapNotNull { d ->
            val ten = chuoi(d, "ten").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            DongNhiemVu(id = chuoiHoacNull(d, "id"), ten = ten, chon = d.optBoolean("chon", false))
        }.takeIf { it.isNotEmpty() }
    }

    fun danhSachHien(p: PhanHoiGoiYTuan, luuTam: JSONObject?): List<DongNhiemVu> =
        docLuuTam(luuTam, p.goiY.luc) ?: danhSachBanDau(p.goiY, p.banDuyet)

    fun doiCho(ds: List<DongNhiemVu>, tu: Int, den: Int): List<DongNhiemVu> {
        // Invalid or equal indexes return the same list instance unchanged.
        if (tu !in ds.indices || den !in ds.indices || tu == den) return ds
        // removeAt runs first, so den is an index in the shortened list. For example, [a,b,c]
        // moved from 0 to 2 gives [b,c,a].
        return ds.toMutableList().apply { add(den, removeAt(tu)) }
    }

    /**
     * A selected row with a blank name is never counted, sent or read aloud.
     */
    fun daChon(ds: List<DongNhiemVu>): List<DongNhiemVu> = ds.filter { it.chon && it.ten.isNotBlank() }

    /** Thân duyệt: hai trường tu và dong; thứ tự mảng giữ thứ tự danh sách. */
    fun thanDuyet(tu: String, ds: List<DongNhiemVu>): JSONObject {
        val dong = JSONArray()
        // Rows beyond TOI_DA_DONG are dropped here without notice. kiemDuyet is what reports the
        // excess.
        daChon(ds).take(TOI_DA_DONG).forEach {
            dong.put(JSONObject().put("id", it.id ?: JSONObject.NULL).put("ten", it.ten.trim().take(TOI_DA_TEN)))
        }
        return JSONObject().put("tu", tu).put("dong", dong)
    }

    /** null = duyệt được. */
    fun kiemDuyet(ds: List<DongNhiemVu>): String? {
        val n = daChon(ds).size
        return when {
            n == 0 -> "Chưa chọn việc nào"
            // For example, 15 selected rows give "bỏ chọn bớt 3 việc".
            n > TOI_DA_DONG -> "Tối đa $TOI_DA_DONG việc — bỏ chọn bớt ${n - TOI_DA_DONG} việc"
            else -> null
        }
    }

    // ── Định dạng ──────────────────────────────────────────────────────

    private val DD_MM = DateTimeFormatter.ofPattern("dd.MM")
    private val DD_MM_YYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    // Khoảng ngày nằm trong ngoặc của nhãn, kết thúc bằng năm 4 chữ số.
    private val KHOANG_TRONG_NHAN = Regex("""\(([^()]*\d{4})\)""")

    /**
     * Ưu tiên khoảng ngày trong ngoặc của nhãn; không có thì dựng từ tu/den (thiếu den → tu + 6 ngày).
     * tu không đọc được thì trả nguyên tu.
     */
    fun khoangNgay(t: TuanGy): String {
        // A bracketed range in the label always wins, even over tu and den. It must end in a
        // 4-digit year to match.
        KHOANG_TRONG_NHAN.find(t.nhan)?.let { return it.groupValues[1].trim() }
        val d1 = TgVN.ngay(t.tu) ?: return t.tu
        // Without a readable den, the week is taken as seven days from tu.
        val d2 = TgVN.ngay(t.den) ?: d1.plusDays(6)
        return "${DD_MM.format(d1)}–${DD_MM_YYYY.format(d2)}"
    }

    /** Số tuần: ưu tiên so_tuan_hc, không có thì tuần ISO của ngày tu (hoặc hôm nay). */
    fun soTuan(t: TuanGy): Int =
        t.soTuanHc ?: (TgVN.ngay(t.tu) ?: LocalDate.now()).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

    /**
     * A non-blank label is shown as it stands, with no number or range added.
     */
    fun nhanTuan(t: TuanGy): String =
        t.nhan.ifBlank { "Tuần ${soTuan(t)} (${khoangNgay(t)})" }

    // ── Chia sẻ / yêu cầu lệnh ─────────────────────────────────────────

    fun cauChiaSe(g: GoiYTuan, ds: List<DongNhiemVu>): String = buildString {
        appendLine("Nhiệm vụ tuần ${soTuan(g.tuanMoi)}")
        daChon(ds).forEach { appendLine("- ${it.ten.trim()}") }
    }.trimEnd()

    /** Câu chia sẻ tổng kết tuần cũ; null khi không có tổng kết. */
    fun cauChiaSeTongKet(g: GoiYTuan): String? {
        val tk = g.tongKet ?: return null
        // When there is no old week, the heading reads "Tổng kết tuần:" with no number.
        val soTuanCu = g.tuanCu?.let(::soTuan)
        return buildList {
            add("Tổng kết tuần${soTuanCu?.let { " $it" } ?: ""}: ${ppcChu(tk.ppc)}")
            if (tk.xong.isNotEmpty()) {
                add("Đã xong:")
                tk.xong.forEach { x ->
                    val vb = x.vbPhatHanh.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { " ($it)" } ?: ""
                    add("- ${x.ten}$vb")
                }
            }
            if (tk.dangLam.isNotEmpty()) {
                add("Đang làm:")
                tk.dangLam.forEach { x -> add("- ${x.ten}${tienDoChu(x).let { if (it.isBlank()) "" else " ($it)" }}") }
            }
            if (tk.chuaXong.isNotEmpty()) {
                add("Chưa xong:")
                tk.chuaXong.forEach { x -> add("- ${x.ten}${if (x.chuyenTiep) " (chuyển tuần mới)" else ""}") }
            }
            if (tk.phatSinh.isNotEmpty()) {
                add("Phát sinh:")
                tk.phatSinh.forEach { x -> add("- ${x.ten}${x.so?.let { " ($it)" } ?: ""}") }
            }
        }.joinToString("\n")
    }

    /** Tỷ lệ PPC (0–1) đổi sang phần trăm nguyên; null khi không có tỷ lệ. */
    fun phanTramPpc(p: TkPpc): Int? = p.tyLe?.let { (it.coerceIn(0.0, 1.0) * 100).roundToInt() }

    /** Dạng đọc: "xong X/N việc kế hoạch (PPC Y%)", phần PPC chỉ có khi biết tỷ lệ. */
    fun ppcChu(p: TkPpc): String =
        "xong ${p.xong}/${p.keHoach} việc kế hoạch${phanTramPpc(p)?.let { " (PPC $it%)" } ?: ""}"

    /** Dạng đọc của tiến độ và việc con: có gì ghi nấy. */
    fun tienDoChu(x: TkDangLam): String = listOfNotNull(
        x.tienDo?.let { "$it%" },
        x.viecCon?.takeIf { it.isNotBlank() }?.let { "việc con $it" },
    ).joinToString(", ")

    /**
     * Câu yêu cầu lệnh lập tệp nhiệm vụ tuần: số tuần, khoảng ngày và danh sách đã duyệt
     * (tối đa TOI_DA_DONG dòng, mỗi dòng tối đa TOI_DA_TEN ký tự).
     */
    fun yeuCauLenh(g: GoiYTuan, ds: List<DongNhiemVu>): String = (
        listOf(
            "Lập tệp \"Nhiệm vụ tuần ${soTuan(g.tuanMoi)}\" (${khoangNgay(g.tuanMoi)}) gửi Trưởng phòng, " +
                "Văn phòng — danh sách đã duyệt (giữ nguyên thứ tự, câu chữ):"
        ) + daChon(ds).take(TOI_DA_DONG).map { "- ${it.ten.trim().take(TOI_DA_TEN)}" }
        ).joinToString("\n")

    /** Câu yêu cầu tổng kết tuần cũ; không có tuần cũ thì lùi 7 ngày từ tuần mới. */
    fun cauTongKet(g: GoiYTuan): String {
        // If the new week's tu cannot be read either, the report names the new week itself.
        val tuanTongKet = g.tuanCu ?: g.tuanMoi.let { m ->
            TgVN.ngay(m.tu)?.minusDays(7)?.let { lui ->
                TuanGy(tu = lui.toString(), den = lui.plusDays(6).toString(),
                    soTuanHc = null, namHc = null, soTuanNh = null, nhan = "")
            } ?: m
        }
        return "Tổng kết tuần ${soTuan(tuanTongKet)} (${khoangNgay(tuanTongKet)}) gửi lãnh đạo phòng."
    }

    /** id yêu cầu ổn định: tuần + loại + hex của 8 byte đầu SHA-256 nội dung. */
    fun idYeuCau(loai: String, tu: String, noiDung: String): String {
        // The id is stable for identical text: the same week, kind and request always give the
        // same 16 hex characters (8 bytes). Any change to the text gives a new id.
        val boBam = MessageDigest.getInstance("SHA-256").digest(noiDung.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
        return "tuan-${tu.take(10)}-$loai-$boBam"
    }

    /** Thân gọi lệnh lập kế hoạch tuần mới (mẫu MAU_KH). */
    fun thanLenhKeHoach(g: GoiYTuan, ds: List<DongNhiemVu>): JSONObject {
        val yc = yeuCauLenh(g, ds)
        return JSONObject()
            .put("yeu_cau", yc).put("mau_id", MAU_KH)
            .put("loai_ket_qua", "ke_hoach")
            .put("id_yeu_cau", idYeuCau("kh", g.tuanMoi.tu, yc))
    }

    /** Thân gọi lệnh báo cáo tổng kết tuần cũ (mẫu MAU_BC). */
    fun thanLenhTongKet(g: GoiYTuan): JSONObject {
        // The report id also hashes the suggestion's luc, so the same sentence under a newer
        // suggestion gets a new id.
        val yc = cauTongKet(g)
        return JSONObject()
            .put("yeu_cau", yc).put("mau_id", MAU_BC)
            .put("loai_ket_qua", "bao_cao")
            .put("id_yeu_cau", idYeuCau("bc", g.tuanCu?.tu ?: g.tuanMoi.tu, yc + "|" + g.luc))
    }

    // ── Đọc to ─────────────────────────────────────────────────────────

    private val SO_DOC = listOf(
        "Một", "Hai", "Ba", "Bốn", "Năm", "Sáu", "Bảy", "Tám", "Chín", "Mười", "Mười một", "Mười hai",
    )

    /**
     * Trailing punctuation is stripped so the "." appended after each item never doubles.
     */
    private fun boCham(s: String): String = s.trim().trimEnd('.', ';', ',', ':', ' ')

    fun cauDocTo(g: GoiYTuan, ds: List<DongNhiemVu>): String {
        val chon = daChon(ds)
        // The spoken list is not capped at TOI_DA_DONG. SO_DOC covers 12 rows, and row 13 onward
        // is read as "Việc 13", "Việc 14" and so on.
        return buildList {
            // 1 đầu đề
            add(if (chon.isEmpty()) "Gợi ý nhiệm vụ tuần ${soTuan(g.tuanMoi)}: chưa chọn việc nào."
                else "Gợi ý nhiệm vụ tuần ${soTuan(g.tuanMoi)}, ${chon.size} việc.")
            // 2 từng việc, đánh số bằng chữ
            chon.forEachIndexed { i, vu -> add("${SO_DOC.getOrElse(i) { "Việc ${i + 1}" }}: ${boCham(vu.ten)}.") }
            // 3 câu hỏi cần trả lời
            if (g.cauHoi.isNotEmpty()) add(
                "Có ${g.cauHoi.size} câu hỏi cần trả lời: " +
                    g.cauHoi.joinToString(". ") { boCham(it.cau) } + ".",
            )
            // 4 dòng tổng kết tuần cũ
            g.tongKet?.let { tk ->
                val soTuanCu = g.tuanCu?.let(::soTuan)
                // The PPC sentence is left out when nothing was planned, which avoids "xong 0 trên
                // 0".
                if (tk.ppc.keHoach > 0) {
                    val doc = "Tuần" + (soTuanCu?.let { " $it" } ?: " trước")
                    // Without a known ratio the sentence simply ends after the count.
                    val tyLe = phanTramPpc(tk.ppc)?.let { pt -> ", tỷ lệ hoàn thành kế hoạch $pt phần trăm." } ?: "."
                    add("$doc xong ${tk.ppc.xong} trên ${tk.ppc.keHoach} việc$tyLe")
                }
            }
        }.joinToString(" ")
    }

    // ── Nhãn hiển thị ──────────────────────────────────────────────────

    fun nhanNguon(nguon: String): String = when (nguon) {
        "chuyen_tiep" -> "Chuyển tiếp"
        "vb_di_tiep_noi" -> "VB đi tiếp nối"
        "xlc_cho" -> "VB XLC mới"
        "moc" -> "Mốc kế hoạch"
        "" -> ""
        else -> nguon
    }

    /**
     * An unreadable han is left out rather than shown raw.
     */
    fun nhanPhu(u: UngVienTuan): String = listOfNotNull(
        nhanNguon(u.nguon).takeIf { it.isNotBlank() },
        "ưu tiên ${u.uuTien}",
        TgVN.ngay(u.han)?.let { "hạn ${TgVN.ngayNgan(it)}" },
        u.maViec, u.nhom,
    ).joinToString(" · ")

    /**
     * The pattern is matched against lowercased, NFC-normalised text, so decomposed accents in a
     * title still match.
     */
    private val TIEU_DE_TONG_KET = Regex("tổng kết tuần|lập (kh|kế hoạch|nhiệm vụ) tuần")

    /**
     * Nhắc tổng kết tuần: mã mốc M03, hoặc tiêu đề (chuẩn hoá NFC, chữ thường, gộp khoảng trắng)
     * khớp mẫu tổng kết/lập kế hoạch tuần.
     */
    fun laNhacTongKetTuan(n: Nhac): Boolean {
        // A trimmed M03 code matches in any case before the title is looked at.
        n.maMoc?.trim()?.let { if (it.equals("M03", ignoreCase = true)) return true }
        val t = Normalizer.normalize(n.tieuDe, Normalizer.Form.NFC).lowercase().replace(Regex("\\s+"), " ")
        return TIEU_DE_TONG_KET.containsMatchIn(t)
    }
}
