package vn.elmemex.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic thuần của màn "Thống kê": đọc JSON, định dạng số và tính hình học biểu đồ.
 * Toán toạ độ/đo lường ở đây, Canvas chỉ vẽ.
 */
object QuyTacThongKe {

    /**
     * This is a fraction. The percent chart draws the target line at 80.0 on THANG_PPC.
     */
    const val MUC_TIEU_PPC = 0.8 // 80%

    // Khoá kỳ/hệ kèm nhãn.
    val KY: List<Pair<String, String>> = listOf(
        "tuan" to "Tuần",
        "thang" to "Tháng",
        "nam" to "Năm",
    )
    val HE: List<Pair<String, String>> = listOf(
        "nam_hoc" to "Năm học",
        "hanh_chinh" to "Năm hành chính",
    )

    // Bốn ô Eisenhower: (khoá, nhãn, tiêu chí).
    val O_EISENHOWER: List<Triple<String, String, String>> = listOf(
        Triple("lam_ngay", "Làm ngay", "khẩn · quan trọng"),
        Triple("len_lich", "Lên lịch", "quan trọng · chưa khẩn"),
        Triple("uy_thac", "Ủy thác", "khẩn · ít quan trọng"),
        Triple("xem_lai", "Xem lại", "không khẩn · ít quan trọng"),
    )

    // Thước PPC % cố định: đỉnh 100, bước 20.
    val THANG_PPC = ThangDo(100.0, 20.0)

    // ============ Đọc JSON → lớp thuần ============
    private fun soHoacNull(o: JSONObject?, k: String): Double? =
        if (o == null || !o.has(k) || o.isNull(k)) null else o.optDouble(k).takeIf { !it.isNaN() }
    /**
     * A missing key, null or non-numeric value gives 0, not null.
     */
    private fun nguyen(o: JSONObject?, k: String): Int =
        if (o == null || o.isNull(k)) 0 else o.optInt(k, 0)
    /**
     * Keeps "absent" apart from 0.
     */
    private fun nguyenHoacNull(o: JSONObject?, k: String): Int? =
        if (o == null || !o.has(k) || o.isNull(k)) null else o.optInt(k)
    private fun <T : Any> JSONArray?.moi(doi: (JSONObject) -> T?): List<T> {
        if (this == null) return emptyList()
        // Non-object entries and entries the mapper rejects are dropped, so the result can be
        // shorter than the JSON array.
        return (0 until length()).mapNotNull { optJSONObject(it)?.let(doi) }
    }

    fun docTong(o: JSONObject?) = TongTk(
        viec = nguyen(o, "viec"),
        xong = nguyen(o, "xong"),
        xongDungHan = nguyen(o, "xong_dung_han"),
        xongTre = nguyen(o, "xong_tre"),
        dangMo = nguyen(o, "dang_mo"),
        quaHan = nguyen(o, "qua_han"),
        chuyenTuan = nguyen(o, "chuyen_tuan"),
        huy = nguyen(o, "huy"),
        moi = nguyen(o, "moi"),
    )

    fun docTyLe(o: JSONObject?) = TyLeTk(
        dungHan = soHoacNull(o, "dung_han"),
        ppc = soHoacNull(o, "ppc"),
        chuyenTuan = soHoacNull(o, "chuyen_tuan"),
    )

    fun docThoiGian(o: JSONObject?) = ThoiGianTk(
        trungVi = soHoacNull(o, "trung_vi_ngay"),
        p85 = soHoacNull(o, "p85_ngay"),
        soMau = nguyen(o, "so_mau"),
    )

    /** JSON → ThongKe thuần. Trường thiếu/null được thay bằng mặc định an toàn. */
    fun docJson(o: JSONObject): ThongKe {
        val oJs = o.optJSONObject("eisenhower")
        val oAnhXa = linkedMapOf<String, List<String>>()
        // Every quadrant key is always present, in O_EISENHOWER order, with an empty list when the
        // JSON omits it. Blank codes are dropped.
        for ((ma, _, _) in O_EISENHOWER) {
            val a = oJs?.optJSONArray(ma)
            val ds = mutableListOf<String>()
            if (a != null) for (i in 0 until a.length()) {
                val s = a.optString(i).trim(); if (s.isNotEmpty()) ds.add(s)
            }
            oAnhXa[ma] = ds
        }

        val tvJs = o.optJSONObject("ten_viec")
        val tenViec = HashMap<String, TenViecTk>()
        // Values that are not objects are skipped. The display name falls back to the code.
        tvJs?.keys()?.forEach { ma ->
            val p = tvJs.optJSONObject(ma) ?: return@forEach
            tenViec[ma] = TenViecTk(
                ma = ma, tenDoc = chuoi(p, "ten_doc").ifBlank { ma },
                han = chuoiHoacNull(p, "han"), tt = chuoi(p, "tt"),
                nhom = chuoi(p, "nhom"), loai = chuoi(p, "loai"),
            )
        }

        // Null when absent. Its parts are null one by one, which makes theSo arrows "" with no
        // rating.
        val kt = o.optJSONObject("ky_truoc")
        return ThongKe(
            ky = chuoi(o, "ky").ifBlank { "tuan" },
            he = chuoiHoacNull(o, "he"),
            nhan = chuoi(o, "nhan"),
            tu = chuoiHoacNull(o, "tu"),
            den = chuoiHoacNull(o, "den"),
            truoc = chuoiHoacNull(o, "truoc"),
            sau = chuoiHoacNull(o, "sau"),
            denNgay = chuoiHoacNull(o, "den_ngay"),
            hienTai = o.optBoolean("hien_tai", false),
            tuongLai = o.optBoolean("tuong_lai", false),
            tong = docTong(o.optJSONObject("tong")),
            tyLe = docTyLe(o.optJSONObject("ty_le")),
            thoiGian = docThoiGian(o.optJSONObject("thoi_gian")),
            chuoi = o.optJSONArray("chuoi").moi { p ->
                DiemChuoiTk(
                    chuoi(p, "nhan"), chuoiHoacNull(p, "tu"), chuoiHoacNull(p, "den"),
                    nguyen(p, "vao"), nguyen(p, "ra"), nguyenHoacNull(p, "mo_cuoi"),
                    nguyenHoacNull(p, "qua_han"), soHoacNull(p, "ppc"),
                    p.optBoolean("tuong_lai", false),
                )
            },
            ppcTuan = o.optJSONArray("ppc_tuan").moi { p ->
                PpcTuanTk(chuoi(p, "nhan"), chuoiHoacNull(p, "tu"), nguyen(p, "ke_hoach"), nguyen(p, "xong"), soHoacNull(p, "ppc"))
            },
            nhom = o.optJSONArray("nhom").moi { p ->
                val ma = chuoi(p, "nhom").ifBlank { "?" }
                NhomTk(ma, chuoi(p, "ten"), nguyen(p, "tong"), nguyen(p, "xong"), nguyen(p, "mo"), nguyen(p, "qua_han"), soHoacNull(p, "tich_luy"))
            },
            eisenhower = oAnhXa,
            tenViec = tenViec,
            tuoiMo = o.optJSONArray("tuoi_mo").moi { p -> chuoiHoacNull(p, "ma")?.let { m ->
                TuoiMoTk(m, chuoi(p, "ten_doc").ifBlank { m }, nguyen(p, "tuoi_ngay"), chuoiHoacNull(p, "han"),
                    p.optBoolean("qua_han", false), chuoi(p, "nhom"), chuoi(p, "tt")) } },
            lichNhiet = o.optJSONArray("lich_nhiet").moi { p -> TgVN.ngay(chuoi(p, "ngay"))?.let { n ->
                NhietTk(n, nguyen(p, "xong"), nguyen(p, "han")) } },
            duBao = o.optJSONObject("du_bao")?.let { p -> DuBaoTk(
                soHoacNull(p, "nang_suat_tuan"), soHoacNull(p, "tuan_de_het"),
                chuoiHoacNull(p, "ngay_het_du_kien"), chuoi(p, "ghi_chu")) },
            nhanXet = run {
                val arr = o.optJSONArray("nhan_xet")
                val ds = mutableListOf<String>()
                if (arr != null) for (i in 0 until arr.length()) {
                    val s = arr.optString(i).trim(); if (s.isNotEmpty()) ds.add(s)
                }
                ds
            },
            kyTruoc = kt?.let { p -> KyTruocTk(
                chuoi(p, "nhan"), p.optJSONObject("tong")?.let { docTong(it) },
                p.optJSONObject("ty_le")?.let { docTyLe(it) }, p.optJSONObject("thoi_gian")?.let { docThoiGian(it) })
            },
            tuanHc = chuoiHoacNull(o, "tuan_hc"),
            tuanNamHoc = nguyenHoacNull(o, "tuan_nam_hoc"),
        )
    }

    /** true khi mã 404 mà lỗi rỗng hoặc "khong_tim_thay" (máy chủ chưa có dữ liệu). */
    fun mayChuChuaCo(ma: Int, o: JSONObject?): Boolean {
        // Only a 404 with no error code or "khong_tim_thay" counts as "no data yet". Other 404
        // codes return false.
        if (ma != 404) return false
        val loi = (o?.let { chuoi(it, "loi") } ?: "").trim()
        return loi.isEmpty() || loi == "khong_tim_thay"
    }

    // ============ Định dạng số ============
    fun phanTram(x: Double?): String = if (x == null) "—" else "${(x * 100).roundToInt()}%"
    // Số nguyên in không phần thập phân; còn lại 1 chữ số thập phân, dấu phẩy thập phân.
    fun so(x: Double?): String = when {
        x == null -> "—"
        // Locale.US fixes '.' before it becomes ',', so output does not depend on the device
        // locale.
        x == floor(x) -> x.toLong().toString()
        else -> String.format(java.util.Locale.US, "%.1f", x).replace('.', ',')
    }

    /** Mũi tên so với kỳ trước kèm cờ tốt/xấu: tăng → tangLaTot, giảm → !tangLaTot.
     *  Chênh lệch dưới ngưỡng → "→" và null; thiếu một trong hai số → "" và null. */
    fun muiTen(nay: Double?, truoc: Double?, tangLaTot: Boolean, nguong: Double = 1e-9): Pair<String, Boolean?> {
        if (nay == null || truoc == null) return "" to null
        val d = nay - truoc
        return when {
            // Changes smaller than nguong count as flat.
            abs(d) < nguong -> "→" to null
            d > 0 -> "↑" to tangLaTot
            else -> "↓" to !tangLaTot
        }
    }

    // ============ Thẻ chỉ số — 6 thẻ, mũi tên so với kỳ trước ============
    private fun theSoCard(ten: String, giaTri: String, phu: String, mui: Pair<String, Boolean?>) =
        TheSoTk(ten, giaTri, phu, mui.first, mui.second)

    fun theSo(tk: ThongKe): List<TheSoTk> {
        val t = tk.tong; val tl = tk.tyLe; val th = tk.thoiGian; val k = tk.kyTruoc
        // Thresholds: 5e-3 for ratios is half a percentage point; 0.05 is for median days. Median
        // uses tangLaTot = false because a rising median counts as worse.
        return listOf(
            theSoCard("Việc", "${t.viec}", "mới ${t.moi}",
                // Thẻ Việc chỉ giữ mũi tên, không đánh giá tốt/xấu.
                muiTen(t.viec.toDouble(), k?.tong?.viec?.toDouble(), tangLaTot = true).copy(second = null)),
            theSoCard("Xong", "${t.xong}",
                if (t.xongTre > 0) "trễ ${t.xongTre}" else "đúng hạn hết", // số việc xong trễ → "trễ N"
                muiTen(t.xong.toDouble(), k?.tong?.xong?.toDouble(), tangLaTot = true)),
            theSoCard("Đúng hạn", phanTram(tl.dungHan),
                k?.tyLe?.dungHan?.let { "trước ${phanTram(it)}" } ?: "",
                muiTen(tl.dungHan, k?.tyLe?.dungHan, tangLaTot = true, nguong = 5e-3)),
            theSoCard("PPC", phanTram(tl.ppc), "mục tiêu 80%",
                muiTen(tl.ppc, k?.tyLe?.ppc, tangLaTot = true, nguong = 5e-3)),
            theSoCard("Trung vị", th.trungVi?.let { so(it) + " ngày" } ?: "—",
                th.p85?.let { "P85 " + so(it) + " ngày" } ?: "${th.soMau} mẫu",
                muiTen(th.trungVi, k?.thoiGian?.trungVi, tangLaTot = false, nguong = 0.05)),
            theSoCard("Đang mở", "${t.dangMo}",
                if (t.quaHan > 0) "quá hạn ${t.quaHan}" else "không quá hạn",
                muiTen(t.dangMo.toDouble(), k?.tong?.dangMo?.toDouble(), tangLaTot = false)),
        )
    }

    // ============ Hình học biểu đồ ============

    /** Thang đo: bước tròn (1/2/5/10 × 10^n, tối thiểu 1), đỉnh là bội của bước. */
    fun thangDo(lonNhat: Double, soVach: Int = 4): ThangDo {
        val max = lonNhat.coerceAtLeast(0.0)
        // With no positive maximum the scale is soVach tall, at least 1, with step 1, so the top
        // is never 0 and y() never divides by zero.
        if (max <= 0.0) return ThangDo((soVach.toDouble()).coerceAtLeast(1.0), 1.0)
        val tho = max / soVach
        val cap = 10.0.pow(floor(log10(tho)))
        // Picks the smallest of 1, 2, 5 or 10 times the power of ten that covers the raw step; the
        // 1e-12 absorbs float error. Example: lonNhat 37, soVach 4 gives a raw step of 9.25, so
        // the step is 10 and the top is 40. With lonNhat 3 the raw step is 0.75, so the step is
        // 1.0 and the top is 3.
        val ung = listOf(1.0, 2.0, 5.0, 10.0).map { it * cap }.first { it >= tho - 1e-12 }
        // The step is never below 1, so counts never get fractional gridlines; ceil forces a
        // whole-number step.
        val buoc = ung.coerceAtLeast(1.0).let { if (it == floor(it)) it else ceil(it) }
        val dinh = ceil(max / buoc) * buoc
        return ThangDo(dinh, buoc)
    }

    /**
     * Clamps v into 0..dinh, then maps it upward from the bottom edge. v = dinh lands on k.duoi −
     * k.cao; negatives and overflow stick to the edges.
     */
    fun y(v: Double, td: ThangDo, k: KhungVe): Float =
        (k.duoi - (v.coerceIn(0.0, td.dinh) / td.dinh) * k.cao).toFloat()

    /**
     * Centre of slot i. Example: rong 200, n 4, i 0 gives trai + 25. n is floored at 1 to avoid
     * dividing by zero.
     */
    fun xGiua(i: Int, n: Int, k: KhungVe): Float = k.trai + k.rong * (i + 0.5f) / n.coerceAtLeast(1)

    /** Cặp cột (vào, ra) cho biểu đồ cột đôi; thiếu số "ra" thì coi là 0. */
    fun cotDoi(vao: List<Int>, ra: List<Int>, td: ThangDo, k: KhungVe, tyLeNhom: Float = 0.7f, khe: Float = 2f): List<Pair<HinhCN, HinhCN>> {
        val n = vao.size; if (n == 0) return emptyList()
        // Example: slot 50, tyLeNhom 0.7, khe 2 gives bars 16.5 wide. The pair of bars is centred
        // with (50 − 35) / 2 = 7.5 on each side.
        val o = k.rong / n; val cotRong = max((o * tyLeNhom - khe) / 2f, 1f)
        return (0 until n).map { i ->
            val trai = k.trai + i * o + (o - (2 * cotRong + khe)) / 2f
            // Extra "ra" values beyond vao.size are ignored; missing ones draw as 0.
            val tVao = y(vao[i].toDouble(), td, k); val tRa = y(ra.getOrElse(i) { 0 }.toDouble(), td, k)
            HinhCN(trai, tVao, trai + cotRong, k.duoi) to HinhCN(trai + cotRong + khe, tRa, trai + 2 * cotRong + khe, k.duoi)
        }
    }

    /** Polyline dạng điểm: giá trị null → điểm null làm đứt đường. */
    fun duong(gt: List<Double?>, td: ThangDo, k: KhungVe): List<DiemXY?> =
        gt.mapIndexed { i, v -> v?.let { DiemXY(xGiua(i, gt.size, k), y(it, td, k)) } }

    /** Đường PPC theo tuần (%), ppc null → điểm null. */
    fun diemPpc(ds: List<PpcTuanTk>, k: KhungVe): List<DiemXY?> = duong(ds.map { it.ppc?.times(100) }, THANG_PPC, k)

    /** Toạ độ y của vạch mục tiêu PPC 80%. */
    fun yMucTieuPpc(k: KhungVe): Float = y(80.0, THANG_PPC, k)

    /** Pareto: cột = số việc/nhóm (y trái), line = % tích luỹ (y phải 0–100). */
    fun pareto(ds: List<NhomTk>, k: KhungVe, tyLeCot: Float = 0.62f): Pair<List<HinhCN>, List<DiemXY?>> {
        val n = ds.size; if (n == 0) return emptyList<HinhCN>() to emptyList()
        // It is non-empty here, so maxOf cannot throw.
        val td = thangDo(ds.maxOf { it.tong }.toDouble())
        val o = k.rong / n; val cot = o * tyLeCot
        val cots = ds.mapIndexed { i, nh -> val x = k.trai + i * o + (o - cot) / 2f; HinhCN(x, y(nh.tong.toDouble(), td, k), x + cot, k.duoi) }
        // At least 1, so all-zero groups give 0% instead of dividing by zero.
        val tong = ds.sumOf { it.tong }.coerceAtLeast(1)
        var tl = 0
        // The server's tichLuy wins when present; otherwise the running share is used. tl still
        // accumulates for every group, so fallbacks stay correct after a group that had a server
        // value.
        val tich = ds.map { nh -> tl += nh.tong; (nh.tichLuy ?: (tl.toDouble() / tong)) * 100 }
        return cots to duong(tich, THANG_PPC, k)
    }

    /** Cột ngang tuổi mở: mỗi giá trị một hàng, rộng ∝ giá trị, tối thiểu 2. */
    fun cotNgang(tuoi: List<Int>, k: KhungVe, caoHang: Float, khe: Float = 4f): List<HinhCN> {
        val n = tuoi.size; if (n == 0) return emptyList()
        // max() is safe because n > 0. Rows are at least 2 wide, so zero ages stay visible.
        val td = thangDo(tuoi.max().toDouble())
        return tuoi.mapIndexed { i, sl ->
            val top = k.tren + i * (caoHang + khe)
            HinhCN(k.trai, top, (k.trai + (sl.coerceAtLeast(0) / td.dinh) * k.rong).toFloat().coerceAtLeast(k.trai + 2f), top + caoHang)
        }
    }

    /** 4 ô Eisenhower 2×2 trong khung k. */
    fun oEisenhower(k: KhungVe, khe: Float = 6f): List<HinhCN> {
        // Order is top-left, top-right, bottom-left, bottom-right. Right and bottom tiles end
        // exactly on the frame edges.
        val w = (k.rong - khe) / 2f; val h = (k.cao - khe) / 2f
        return listOf(
            HinhCN(k.trai, k.tren, k.trai + w, k.tren + h),
            HinhCN(k.trai + w + khe, k.tren, k.phai, k.tren + h),
            HinhCN(k.trai, k.tren + h + khe, k.trai + w, k.duoi),
            HinhCN(k.trai + w + khe, k.tren + h + khe, k.phai, k.duoi),
        )
    }

    /** Chỉ số ô chứa điểm chạm, -1 nếu không ô nào chứa. */
    fun oTai(x: Float, y: Float, o: List<HinhCN>): Int =
        o.indexOfFirst { x >= it.trai && x <= it.phai && y >= it.tren && y <= it.duoi }

    // ============ Lưới nhiệt — bố cục lịch ============
    fun luoiNhiet(tu: LocalDate, den: LocalDate): List<ONhiet> {   // cột = tuần, hàng = thứ (thứ 2 = 0 … chủ nhật = 6)
        if (den.isBefore(tu)) return emptyList()
        // The Monday of tu's week anchors the columns. If tu is a Wednesday, column 0 holds only
        // rows 2..6 and the next Monday starts column 1.
        val dauTuan = tu.minusDays((tu.dayOfWeek.value - 1).toLong())
        // Both ends are inclusive: tu == den yields one cell.
        val tong = ChronoUnit.DAYS.between(tu, den).toInt()
        return (0..tong).map { i ->
            val nn = tu.plusDays(i.toLong())
            ONhiet(nn, (ChronoUnit.DAYS.between(dauTuan, nn) / 7).toInt(), nn.dayOfWeek.value - 1)
        }
    }

    /**
     * An empty list gives 0 columns.
     */
    fun soCotNhiet(o: List<ONhiet>): Int = (o.maxOfOrNull { it.cot } ?: -1) + 1

    /** Cạnh ô vuông heatmap vừa bề rộng và 7 hàng trong caoToiDa, tối thiểu 1. */
    fun canhONhiet(soCot: Int, rong: Float, caoToiDa: Float, khe: Float = 2f): Float {
        // No columns gives side 0.
        if (soCot <= 0) return 0f
        // The square fits both the width and 7 rows with 6 gaps. Example: 53 columns in 600 wide
        // with khe 2 gives (600 − 104) / 53 ≈ 9.36, and caoToiDa 100 gives (100 − 12) / 7 ≈ 12.57,
        // so the side is 9.36.
        return min((rong - (soCot - 1) * khe) / soCot, (caoToiDa - khe * 6) / 7).coerceAtLeast(1f)
    }
    /**
     * Any positive count gets at least level 1. Example: lonNhat 10, so 3 gives ceil(1.2) = 2.
     */
    fun mucNhiet(so: Int, lonNhat: Int): Int =
        if (so <= 0 || lonNhat <= 0) 0 else ceil(so * 4.0 / lonNhat).toInt().coerceIn(1, 4)

    /** Hình ô vuông của một ngày trong lưới nhiệt. */
    fun hinhONhiet(o: ONhiet, k: KhungVe, canh: Float, khe: Float = 2f): HinhCN {
        val trai = k.trai + o.cot * (canh + khe)
        val tren = k.tren + o.hang * (canh + khe)
        return HinhCN(trai, tren, trai + canh, tren + canh)
    }

    // ============ Mốc khi đổi kỳ: ngày đầu kỳ đang xem, null nếu là kỳ hiện tại ============
    fun mocKhiDoiKy(tk: ThongKe?, homNay: LocalDate): String? = if (tk == null || tk.hienTai) null else tk.tu

    /** "ma · hạn …" cho dòng việc mở; bỏ phần hạn khi không đọc được ngày. */
    fun dongViec(ma: String, han: String?): String {
        // A null or unreadable deadline leaves just the code.
        val h = TgVN.ngay(han)?.let { "hạn ${TgVN.ngayNgan(it)}" }
        return listOfNotNull(ma, h).joinToString(" · ")
    }
}
