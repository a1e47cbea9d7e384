// Phần việc của máy chủ giả (MayChuGia): việc và thao tác, hôm nay/tuần/tháng, thống kê, gợi ý tuần, lịch, nhắc.
package vn.elmemex.stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields
import org.json.JSONArray
import org.json.JSONObject

// Đứng thay phần việc của máy chủ Thư ký: mọi màn đều tính lại từ danh sách việc đang giữ và
// ngày được hỏi (giờ Việt Nam). Việc có trường "may" là việc riêng của máy đó (x-xem-may).

internal const val XONG = "Xong"
internal fun khep(tt: String) = tt == XONG || tt == "Hủy" || tt == "Chuyển tuần sau"
internal fun han(v: JSONObject) = ngay(v.s("han"))
internal fun soTuan(d: LocalDate) = d.get(WeekFields.ISO.weekOfWeekBasedYear())
internal fun dauTuan(d: LocalDate): LocalDate = d.with(DayOfWeek.MONDAY)
internal fun trong(x: LocalDate?, tu: LocalDate, den: LocalDate) = x != null && !x.isBefore(tu) && !x.isAfter(den)
internal fun thu(d: LocalDate) = if (d.dayOfWeek == DayOfWeek.SUNDAY) "Chủ nhật" else "Thứ ${d.dayOfWeek.value + 1}"
internal fun nhanTuan(t: LocalDate) = "Tuần ${soTuan(t)} (${ngn(t)} – ${ngn(t.plusDays(6))})"

/** Việc thấy được: việc chung, hoặc việc riêng của máy đang xem. */
internal fun MayChuGia.dsViec(r: YeuCau) = d.optJSONArray("viec").ds().filter { it.s("may") == r.xem }
internal fun MayChuGia.viecTheoMa(ma: String) = d.optJSONArray("viec").ds().firstOrNull { it.s("ma") == ma }
internal fun MayChuGia.tuanCua(v: JSONObject) = v.optInt("tuan").takeIf { it > 0 } ?: soTuan(han(v) ?: ngay(v.s("tao_luc")) ?: homNay())
internal fun MayChuGia.tenNhom(ma: String) = d.optJSONObject("nhom")?.s(ma)?.ifBlank { null } ?: ma.ifBlank { "Khác" }

/** Bản gửi đi của một việc: trạng thái tính theo ngày (quá hạn), tên nhóm, tuần. */
internal fun MayChuGia.hien(v: JSONObject, nay: LocalDate = homNay()): JSONObject {
    val o = copy(v)
    val tt = v.s("tt").ifBlank { "Chưa làm" }
    val n = tuanCua(v)
    return o.put("tt", if (!khep(tt) && han(v)?.isBefore(nay) == true) "Quá hạn" else tt)
        .put("ten_nhom", tenNhom(v.s("nhom"))).put("tuan", n).put("nhan_tuan", "Tuần $n")
}

internal fun MayChuGia.viecVaLich(r: YeuCau): TraLoi? {
    r.khop("GET /api/hom-nay")?.let {
        val n = r.q["ngay"]?.let { ngay(it) ?: return loi(400, "ngay_khong_hop_le", "Ngày không hợp lệ: $it") } ?: homNay()
        return ok(homNay(r, n))
    }
    r.khop("GET /api/tuan-hien-tai")?.let { return tuan(r, soTuan(homNay())) }
    r.khop("GET /api/tuan/*")?.let { (n) -> return tuan(r, n.toIntOrNull() ?: -1) }
    r.khop("GET /api/thang/*")?.let { (th) -> return thang(r, th) }
    r.khop("GET /api/viec/*")?.let { (ma) ->
        val v = viecTheoMa(ma) ?: return loi(404, "khong_co_viec", "Không có việc $ma")
        val o = hien(v)
        d.optJSONArray("lenh").ds().lastOrNull { it.s("ma_viec") == ma }?.let { o.put("lenh", hienLenh(it)) }
        return ok(o)
    }
    r.khop("POST /api/viec/*/thao-tac")?.let { (ma) -> return thaoTac(r, ma) }
    r.khop("GET /api/nhac")?.let { return nhac(r) }
    r.khop("GET /api/lich")?.let { return lich(r) }
    r.khop("GET /api/thong-ke")?.let {
        // Máy chủ bản cũ (dữ liệu đặt "may_chu.thong_ke": false): chưa có đường này.
        if (!obj("may_chu").optBoolean("thong_ke", true)) return loi(404, "khong_tim_thay", "Máy chủ chưa có thống kê")
        return thongKe(r)
    }
    r.khop("GET /api/goi-y-tuan")?.let { return goiYTuan(r) }
    r.khop("POST /api/goi-y-tuan/lap")?.let {
        d.put("goi_y_luc", isoNay()).put("goi_y_pb", d.optInt("goi_y_pb", 1) + 1)
        hoatDong("Lập lại gợi ý tuần mới", "lap_goi_y_tuan")
        guiTin("goi_y_tuan", jo("tu" to dauTuan(homNay()).plusWeeks(1).toString()))
        doi(); return ok(jo("tram_truc_tuyen" to true))
    }
    r.khop("POST /api/goi-y-tuan/duyet")?.let {
        val tu = ngay(r.j.s("tu")) ?: return loi(400, "thieu_tu", "Thiếu tuần (tu)")
        val dong = r.j.optJSONArray("dong").ds()
        if (dong.isEmpty() || dong.size > 12 || dong.any { it.s("ten").isBlank() || it.s("ten").length > 300 })
            return loi(400, "dong_khong_hop_le", "Cần 1–12 dòng, mỗi dòng có tên ≤ 300 ký tự")
        obj("ban_duyet").put(tu.toString(), jo("dong" to mang(dong), "luc" to isoNay(), "boi" to jo("ten" to r.tb.s("ten_thiet_bi"), "loai" to "dien_thoai")))
        doi(); return ok()
    }
    return null
}

internal fun MayChuGia.homNay(r: YeuCau, n: LocalDate): JSONObject {
    val nay = homNay()
    val ds = dsViec(r).map { hien(it, n) }
    val mo = ds.filter { !khep(it.s("tt")) }
    val xong = ds.filter { it.s("tt") == XONG && ngay(it.s("xong_luc")) == n }
    val hop = d.optJSONArray("hop").ds().filter { h -> tg(h.s("bat_dau"))?.let { trong(it.toLocalDate(), n, n.plusDays(7)) } == true && h.s("trang_thai") == "du_kien" }
    val vbMoi = d.optJSONArray("vb").ds().filter { trong(ngay(it.s("ngay_den")), n.minusDays(3), n) && viecCuaVb(it.s("doc_id")) == null }
    val bn = obj("bo_nho")
    return jo("ngay" to "$n", "thu" to thu(n), "tuan" to soTuan(n), "nhan_tuan" to "Tuần ${soTuan(n)}", "tuan_hc" to "Tuần ${soTuan(n)}/${n.year}",
        "la_hom_nay" to (n == nay), "dong_bo_cuoi" to isoNay(),
        "han_hom_nay" to mang(mo.filter { han(it) == n }),
        "qua_han" to mang(mo.filter { han(it)?.isBefore(n) == true }),
        "sap_han_3_ngay" to mang(mo.filter { han(it)?.let { h -> h.isAfter(n) && !h.isAfter(n.plusDays(3)) } == true }),
        "hen_lam" to mang(mo.filter { ngay(it.s("ngay_lam")) == n }),
        "lam_hom_nay" to mang(mo.filter { it.s("tt") == "Đang làm" && ngay(it.s("ngay_lam")) != n }),
        "xong_trong_ngay" to mang(xong), "xong_hom_nay" to mang(xong.map { it.s("ma") }),
        "ban_tin_sang" to banTin(r, n, true), "ban_tin_chieu" to banTin(r, n, false),
        "vb_moi" to mang(vbMoi.map { jo("so" to it.s("so"), "ngay_den" to it.s("ngay_den"), "han" to it.s("han"), "noi_gui" to it.s("noi_gui"),
            "ty" to it.s("ty"), "khan" to it.optBoolean("khan"), "doc_id" to it.s("doc_id"), "ngay_vb" to it.s("ngay_vb")) }),
        "trang_thai_quet" to d.optJSONObject("trang_thai_quet"),
        "ra_soat" to jo("ngay" to "$n", "luc" to isoNay(),
            "tong" to jo("mo" to mo.size, "qua_han" to mo.count { han(it)?.isBefore(n) == true }, "den_han" to mo.count { han(it) == n },
                "khong_han" to mo.count { han(it) == null }, "vb_cho_xep" to vbMoi.size,
                "can_xac_nhan" to d.optJSONArray("xac_nhan").ds().count { !it.has("tra_loi_luc") }),
            "ngay_nang" to mang(mo.mapNotNull { han(it) }.filter { !it.isBefore(n) }.groupingBy { it }.eachCount()
                .filter { it.value >= 2 }.map { (ng, so) -> jo("ngay" to "$ng", "so" to so) }),
            "cau" to mang(listOfNotNull(mo.filter { han(it)?.isBefore(n) == true }.takeIf { it.isNotEmpty() }?.let { q -> "Có ${q.size} việc quá hạn: ${q.joinToString(", ") { it.s("ma") }}." })),
            "chu_y" to mang(mo.filter { han(it)?.isBefore(n) == true }.map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "ly_do" to "Quá hạn từ ${ngn(han(it)!!)}", "han" to it.s("han")) })),
        "thu_ky_hoi" to d.optJSONArray("thu_ky_hoi"),
        "thu_ky_nho" to jo("tom_tat" to bn.s("tom_tat"), "so_ghi_nho" to (bn.optJSONArray("ghi_nho")?.length() ?: 0),
            "so_quy_tac" to (bn.optJSONArray("quy_tac")?.length() ?: 0), "cap_nhat" to bn.s("cap_nhat").ifBlank { null }),
        "app_moi" to d.optJSONObject("app"),
        "hop_sap_toi" to mang(hop.map { jo("id" to it.s("id"), "ten" to it.s("ten"), "bat_dau" to it.s("bat_dau"),
            "dia_diem" to it.optJSONObject("thong_tin")?.s("dia_diem"), "ma_viec" to it.s("ma_viec").ifBlank { null },
            "so_tai_lieu" to (it.optJSONArray("tai_lieu")?.length() ?: 0)) }))
}

/** Bản tin đọc to, dựng từ việc và họp của ngày [n]. */
internal fun MayChuGia.banTin(r: YeuCau, n: LocalDate, sang: Boolean): String {
    val mo = dsViec(r).filter { !khep(it.s("tt")) }
    val den = mo.filter { han(it) == n }
    val qua = mo.count { han(it)?.isBefore(n) == true }
    val hop = d.optJSONArray("hop").ds().count { ngay(it.s("bat_dau")) == n && it.s("trang_thai") == "du_kien" }
    val xong = dsViec(r).count { ngay(it.s("xong_luc")) == n }
    val goi = r.tk.optJSONObject("khach")?.s("ten_goi")?.ifBlank { null } ?: "anh chị"
    return if (sang) "Chào buổi sáng $goi. ${thu(n)}, ${ngn(n)}: ${den.size} việc đến hạn" +
        (den.firstOrNull()?.let { " (${it.s("ten_doc").ifBlank { it.s("ten") }}${if (den.size > 1) "…" else ""})" } ?: "") +
        ", $qua việc quá hạn, $hop cuộc họp."
    else "Cuối ngày ${ngn(n)}: đã xong $xong việc, còn ${den.count { !khep(it.s("tt")) }} việc hạn hôm nay và $qua việc quá hạn."
}

internal fun MayChuGia.demTuan(ds: List<JSONObject>) = jo("tong" to ds.size, "xong" to ds.count { it.s("tt") == XONG },
    "dang_lam" to ds.count { it.s("tt") == "Đang làm" }, "chua_lam" to ds.count { it.s("tt") == "Chưa làm" },
    "qua_han" to ds.count { it.s("tt") == "Quá hạn" }, "da_chuyen" to ds.count { it.s("tt") == "Chuyển tuần sau" }, "huy" to ds.count { it.s("tt") == "Hủy" })

internal fun MayChuGia.tuan(r: YeuCau, n: Int): TraLoi {
    val tu = try { dauTuan(homNay().with(WeekFields.ISO.weekOfWeekBasedYear(), n.toLong())) }
        catch (_: Exception) { return loi(404, "khong_co_tuan", "Chưa có dữ liệu tuần $n") }
    val ds = dsViec(r).filter { tuanCua(it) == n }.map { hien(it) }
    val nhom = ds.groupBy { it.s("nhom") }.map { (ma, vs) -> jo("ma" to ma, "ten" to tenNhom(ma), "viec" to mang(vs)) }
    return ok(jo("n" to n, "nhan" to nhanTuan(tu), "tu" to "$tu", "den" to "${tu.plusDays(6)}", "thong_ke" to demTuan(ds), "nhom" to mang(nhom)))
}

internal fun MayChuGia.thang(r: YeuCau, th: String): TraLoi {
    val ym = try { YearMonth.parse(th) } catch (_: Exception) { return loi(400, "thang_khong_hop_le", "Tháng không hợp lệ: $th") }
    val dau = ym.atDay(1); val cuoi = ym.atEndOfMonth()
    val ds = dsViec(r).map { hien(it) }
    val tuan = generateSequence(dauTuan(dau)) { it.plusWeeks(1) }.takeWhile { !it.isAfter(cuoi) }.map { t ->
        jo("n" to soTuan(t), "nhan" to nhanTuan(t), "tu" to "$t", "den" to "${t.plusDays(6)}", "co_du_lieu" to ds.any { tuanCua(it) == soTuan(t) })
    }.toList()
    val viecHan = ds.filter { trong(han(it), dau, cuoi) }
    val moc = viecHan.map { v ->
        jo("ngay" to v.s("han"), "gio" to v.s("gio_han").ifBlank { null }, "ma" to "han-${v.s("ma")}", "ten" to v.s("ten"), "ten_doc" to v.s("ten_doc"),
            "loai" to "han", "nhom" to v.s("nhom"), "dau_moi" to v.s("dau_moi"), "vai_tro" to v.s("vai_tro"), "ma_viec" to v.s("ma"), "tt_viec" to v.s("tt"), "lap" to false)
    } + d.optJSONArray("hop").ds().filter { trong(ngay(it.s("bat_dau")), dau, cuoi) }.map { h ->
        jo("ngay" to h.s("bat_dau").take(10), "gio" to h.s("bat_dau").drop(11).take(5), "ma" to "hop-${h.s("id")}", "ten" to h.s("ten"),
            "loai" to "hop", "ma_viec" to h.s("ma_viec").ifBlank { null }, "lap" to false)
    }
    return ok(jo("thang" to th, "tieu_de" to "Tháng ${ym.monthValue}/${ym.year}", "tuan" to mang(tuan),
        "moc" to mang(moc.sortedBy { it.s("ngay") + it.s("gio") }), "viec_han" to mang(viecHan)))
}

/** Một thao tác xếp hàng từ điện thoại (DongBoOpWorker). Trùng id_thao_tac thì không làm lại. */
internal fun MayChuGia.thaoTac(r: YeuCau, ma: String): TraLoi {
    val j = r.j; val loai = j.s("loai"); val idTt = j.s("id_thao_tac")
    val daLam = obj("thao_tac_da_nhan")
    if (idTt.isNotBlank() && daLam.has(idTt)) return ok(jo("trung" to true, "ma" to ma, "viec" to viecTheoMa(daLam.s(idTt))?.let { hien(it) }))
    val v: JSONObject
    when (loai) {
        "them_viec" -> {
            val mau = j.optJSONObject("viec") ?: return loi(400, "thieu_viec", "Thiếu nội dung việc")
            if (mau.s("ten").isBlank()) return loi(400, "thieu_ten", "Việc mới cần tên")
            val so = d.optJSONArray("viec").ds().mapNotNull { it.s("ma").drop(1).toIntOrNull() }.maxOrNull() ?: 100
            v = copy(mau).put("ma", "V${so + 1}").put("tt", "Chưa làm").put("tao_luc", "${homNay()}").put("may", r.xem.ifBlank { null })
            // App gửi vb_giao là số văn bản: gắn văn bản đang giữ, để nó thôi là "VB mới chưa xếp".
            mau.optJSONArray("vb_giao")?.let { m -> v.put("vb_giao", mang((0 until m.length()).map { i -> m.optJSONObject(i)
                ?: d.optJSONArray("vb").ds().firstOrNull { it.s("so") == m.optString(i) }?.let { b -> jo("so" to b.s("so"), "doc_id" to b.s("doc_id"), "ty" to b.s("ty")) }
                ?: jo("so" to m.optString(i)) })) }
            ds("viec").put(v)
        }
        "bo_qua_hoi" -> {
            val h = d.optJSONArray("thu_ky_hoi").ds().firstOrNull { it.s("id") == j.s("hoi_id") } ?: return loi(404, "khong_co_hoi", "Không có câu hỏi ${j.s("hoi_id")}")
            xoaKhoi(ds("thu_ky_hoi"), h); doi(); return ok(jo("ma" to ma))
        }
        else -> {
            v = viecTheoMa(ma) ?: return loi(404, "khong_co_viec", "Không có việc $ma")
            when (loai) {
                "xong_viec" -> v.put("tt", XONG).put("tien_do", 100).put("xong_luc", isoNay())
                "huy_viec" -> v.put("tt", "Hủy")
                "gop_viec" -> {
                    val giu = viecTheoMa(j.s("noi_dung").trim()) ?: return loi(404, "khong_co_viec", "Không có việc «${j.s("noi_dung")}» để gộp vào")
                    v.optJSONArray("vb_giao").ds().forEach { ds("vb_giao", giu).put(it) }
                    v.put("tt", "Hủy").put("gop_vao", giu.s("ma"))
                }
                "doi_han" -> {
                    val h = j.s("han_moi"); ngay(h) ?: return loi(400, "han_khong_hop_le", "Hạn mới không hợp lệ: $h")
                    v.put("han", h.take(10)).remove("tuan")
                    Regex("\\d{1,2}:\\d{2}").find(h.drop(10))?.let { v.put("gio_han", it.value) }
                }
                "hen_ngay_lam" -> v.put("ngay_lam", j.s("ngay_lam").ifBlank { null }).put("gio_lam", j.s("gio_lam").ifBlank { null })
                "ghi_chu" -> v.put("ghi_chu", listOf(v.s("ghi_chu"), j.s("noi_dung")).filter { it.isNotBlank() }.joinToString("\n"))
                "cap_nhat_tien_do" -> {
                    val td = (if (j.has("tien_do")) j.optInt("tien_do") else v.optInt("tien_do")).coerceIn(0, 100)
                    val tt = j.s("tt").ifBlank { if (td >= 100) XONG else if (td > 0) "Đang làm" else v.s("tt") }
                    v.put("tien_do", td).put("tt", tt)
                    if (tt == XONG) v.put("xong_luc", isoNay())
                }
                "xong_viec_con", "bo_xong_viec_con" -> {
                    val c = v.optJSONArray("viec_con").ds().firstOrNull { it.optInt("stt") == j.optInt("stt", -1) }
                        ?: return loi(404, "khong_co_viec_con", "Việc $ma không có việc con ${j.opt("stt")}")
                    c.put("tt", if (loai == "xong_viec_con") XONG else "Chưa làm")
                }
                "gan_vb_di", "bac_goi_y_vb_di" -> {
                    val so = j.s("noi_dung").trim()
                    val gy = v.optJSONArray("vb_di_goi_y").ds().firstOrNull { it.s("so") == so }
                    if (loai == "gan_vb_di") ds("vb_phat_hanh", v).put(jo("so" to so, "ngay" to (gy?.s("ngay_vb")?.ifBlank { null } ?: "${homNay()}"), "ty" to gy?.s("ty")))
                    gy?.let { xoaKhoi(ds("vb_di_goi_y", v), it) }
                }
                "xu_ly_tren_may_tinh" -> {
                    val ghi = j.s("noi_dung").ifBlank { "Đã chuyển việc sang máy tính" }
                    v.put("xu_ly_may_tinh", jo("trang_thai" to "dang_soan", "ghi_chu" to ghi, "luc" to isoNay()))
                    hoatDong("Xử lý việc $ma trên máy tính", "xu_ly_viec", ma)
                    guiTin("trang_thai_xu_ly", jo("ma_viec" to ma, "trang_thai" to "dang_soan", "ghi_chu" to ghi))
                }
                else -> return loi(400, "loai_khong_hop_le", "Không biết thao tác «$loai»")
            }
        }
    }
    ds("nhat_ky", v).put(jo("luc" to j.s("luc").ifBlank { isoNay() }, "thao_tac" to loai, "noi_dung" to j.s("noi_dung").ifBlank { j.s("han_moi").ifBlank { null } }))
    if (idTt.isNotBlank()) daLam.put(idTt, v.s("ma"))
    daTraLoi(j); doi()
    return ok(jo("ma" to v.s("ma"), "viec" to hien(v)))
}

internal fun MayChuGia.nhac(r: YeuCau): TraLoi {
    val nay = homNay(); val ra = mutableListOf<JSONObject>()
    for (n in listOf(nay, nay.plusDays(1))) {
        ra += jo("id" to "ban-tin-sang-$n", "luc" to iso(n, "07:30"), "loai" to "ban_tin_sang", "muc_do" to "ban_tin", "tieu_de" to "Bản tin sáng", "cau_doc" to banTin(r, n, true))
        ra += jo("id" to "ban-tin-chieu-$n", "luc" to iso(n, "16:30"), "loai" to "ban_tin_chieu", "muc_do" to "ban_tin", "tieu_de" to "Bản tin chiều", "cau_doc" to banTin(r, n, false))
    }
    dsViec(r).filter { !khep(it.s("tt")) && trong(han(it), nay, nay.plusDays(7)) }.forEach { v ->
        val gio = v.s("gio_han").ifBlank { null }
        ra += jo("id" to "han-${v.s("ma")}", "luc" to (gio?.let { tg(iso(han(v)!!, it))!!.minusHours(1).toString() } ?: iso(han(v)!!, "08:00")),
            "loai" to "han", "muc_do" to if (v.optBoolean("khan")) "lon" else "nho", "khan" to v.optBoolean("khan"), "ma_viec" to v.s("ma"),
            "tieu_de" to "Đến hạn: ${v.s("ten")}", "cau_doc" to "Việc ${v.s("ten_doc").ifBlank { v.s("ten") }} đến hạn ${if (han(v) == nay) "hôm nay" else ngn(han(v)!!)}${gio?.let { " lúc $it" } ?: ""}.")
    }
    d.optJSONArray("hop").ds().filter { it.s("trang_thai") == "du_kien" && tg(it.s("bat_dau"))?.let { t -> trong(t.toLocalDate(), nay, nay.plusDays(7)) } == true }.forEach { h ->
        val dd = h.optJSONObject("thong_tin")?.s("dia_diem").orEmpty()
        ra += jo("id" to "hop-${h.s("id")}", "luc" to tg(h.s("bat_dau"))!!.minusMinutes(15).toString(), "loai" to "su_kien", "muc_do" to "lon",
            "tieu_de" to "Họp: ${h.s("ten")}", "cau_doc" to "Mười lăm phút nữa họp ${h.s("ten")}${if (dd.isNotBlank()) " tại $dd" else ""}.")
    }
    return ok(jo("nhac" to mang(ra)))
}

internal fun MayChuGia.lich(r: YeuCau): TraLoi {
    val tu = ngay(r.q["tu"]) ?: return loi(400, "thieu_tu", "Thiếu ngày bắt đầu (tu)")
    val den = ngay(r.q["den"]) ?: return loi(400, "thieu_den", "Thiếu ngày kết thúc (den)")
    val sk = mutableListOf<JSONObject>()
    dsViec(r).filter { trong(han(it), tu, den) && it.s("tt") != "Hủy" }.forEach { v ->
        val h = han(v)!!; val g = v.s("gio_han"); val caNgay = g.isBlank()
        sk += jo("khoa" to "han-${v.s("ma")}", "ma_viec" to v.s("ma"), "loai_su_kien" to "han",
            "tieu_de" to (if (v.s("tt") == XONG) "✓ " else "") + "Hạn: ${v.s("ten")}",
            "bat_dau" to if (caNgay) "$h" else tg(iso(h, g))!!.minusMinutes(30).toString(), "ket_thuc" to if (caNgay) "${h.plusDays(1)}" else iso(h, g),
            "ca_ngay" to caNgay, "mau" to if (v.optBoolean("khan")) "11" else null, "ban" to false,
            "nhac" to mang(listOf(jo("phut" to 60, "cach" to "popup"))), "mo_ta" to "Việc ${v.s("ma")}: ${v.s("ten")}")
    }
    dsViec(r).filter { !khep(it.s("tt")) && trong(ngay(it.s("ngay_lam")), tu, den) }.forEach { v ->
        val bd = tg(iso(ngay(v.s("ngay_lam"))!!, v.s("gio_lam").ifBlank { "08:00" }))!!
        sk += jo("khoa" to "lam-${v.s("ma")}", "ma_viec" to v.s("ma"), "loai_su_kien" to "lam", "tieu_de" to "Làm: ${v.s("ten")}",
            "bat_dau" to bd.toString(), "ket_thuc" to bd.plusHours(1).toString(), "ca_ngay" to false, "mo_ta" to "Hẹn làm việc ${v.s("ma")}")
    }
    d.optJSONArray("hop").ds().filter { trong(ngay(it.s("bat_dau")), tu, den) && tg(it.s("bat_dau")) != null }.forEach { h ->
        val bd = tg(h.s("bat_dau"))!!
        sk += jo("khoa" to "hop-${h.s("id")}", "ma_viec" to h.s("ma_viec").ifBlank { null }, "loai_su_kien" to "hop", "tieu_de" to "Họp: ${h.s("ten")}",
            "bat_dau" to bd.toString(), "ket_thuc" to (tg(h.s("ket_thuc")) ?: bd.plusHours(1)).toString(), "ca_ngay" to false, "mau" to "9",
            "nhac" to mang(listOf(jo("phut" to 15, "cach" to "popup"))), "mo_ta" to h.optJSONObject("thong_tin")?.s("dia_diem").orEmpty())
    }
    return ok(jo("phien" to sha256(sk.toString().toByteArray()).take(12), "su_kien" to mang(sk)))
}

/** Đếm tổng của một kỳ: việc có hạn (không hạn thì ngày tạo) trong [tu, den]. */
internal fun MayChuGia.tongKy(tat: List<JSONObject>, tu: LocalDate, den: LocalDate, nhan: String): JSONObject {
    val nay = homNay()
    val ky = tat.filter { trong(han(it) ?: ngay(it.s("tao_luc")), tu, den) }
    val xong = ky.filter { it.s("tt") == XONG }
    val dung = xong.count { x -> val h = han(x); val l = ngay(x.s("xong_luc")); h == null || l == null || !l.isAfter(h) }
    val mo = ky.filter { !khep(it.s("tt")) }
    val chuyen = ky.count { it.s("tt") == "Chuyển tuần sau" }
    val ngayXl = xong.mapNotNull { x -> val a = ngay(x.s("tao_luc")); val b = ngay(x.s("xong_luc")); if (a != null && b != null) ChronoUnit.DAYS.between(a, b).toDouble() else null }.sorted()
    fun pv(p: Double) = ngayXl.takeIf { it.isNotEmpty() }?.let { it[((it.size - 1) * p).toInt()] }
    fun tyLe(a: Int, b: Int) = if (b > 0) a.toDouble() / b else null
    return jo("nhan" to nhan,
        "tong" to jo("viec" to ky.size, "xong" to xong.size, "xong_dung_han" to dung, "xong_tre" to xong.size - dung, "dang_mo" to mo.size,
            "qua_han" to mo.count { han(it)?.isBefore(nay) == true }, "chuyen_tuan" to chuyen, "huy" to ky.count { it.s("tt") == "Hủy" },
            "moi" to tat.count { trong(ngay(it.s("tao_luc")), tu, den) }),
        "ty_le" to jo("dung_han" to tyLe(dung, xong.size), "ppc" to tyLe(xong.size, ky.size), "chuyen_tuan" to tyLe(chuyen, ky.size)),
        "thoi_gian" to jo("trung_vi_ngay" to pv(0.5), "p85_ngay" to pv(0.85), "so_mau" to ngayXl.size))
}

internal fun MayChuGia.thongKe(r: YeuCau): TraLoi {
    val ky = r.q["ky"] ?: "tuan"
    if (ky !in listOf("tuan", "thang", "nam")) return loi(400, "ky_khong_hop_le", "Kỳ phải là tuan, thang hoặc nam")
    val he = if (ky == "nam") r.q["he"] ?: "nam_hoc" else null
    fun kyCua(m: LocalDate): Pair<LocalDate, LocalDate> = when (ky) {
        "thang" -> m.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
        "nam" -> if (he == "hanh_chinh") m.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
            else LocalDate.of(if (m.monthValue >= 9) m.year else m.year - 1, 9, 1).let { it to it.plusYears(1).minusDays(1) }
        else -> dauTuan(m).let { it to it.plusDays(6) }
    }
    fun nhan(t: LocalDate) = when (ky) { "thang" -> "Tháng ${t.monthValue}/${t.year}"; "nam" -> if (he == "hanh_chinh") "Năm ${t.year}" else "Năm học ${t.year}–${t.year + 1}"; else -> nhanTuan(t) }
    val nay = homNay()
    val (tu, den) = kyCua(ngay(r.q["moc"]) ?: nay)
    val tat = dsViec(r)
    val tk = tongKy(tat, tu, den, nhan(tu))
    // Các khúc của kỳ: ngày (tuần), tuần (tháng), tháng (năm).
    val khuc = generateSequence(tu) { when (ky) { "tuan" -> it.plusDays(1); "thang" -> it.plusWeeks(1); else -> it.plusMonths(1) } }.takeWhile { !it.isAfter(den) }
        .map { a -> a to minOf(den, when (ky) { "tuan" -> a; "thang" -> a.plusDays(6); else -> a.plusMonths(1).minusDays(1) }) }.toList()
    val chuoi = khuc.map { (a, b) ->
        val coHan = tat.filter { trong(han(it), a, b) }
        val mo = tat.filter { ngay(it.s("tao_luc"))?.isAfter(b) != true && it.s("tt") != "Hủy" && (it.s("tt") != XONG || ngay(it.s("xong_luc"))?.isAfter(b) == true) }
        jo("nhan" to if (ky == "tuan") "${thu(a)} ${ngn(a)}" else if (ky == "nam") "T${a.monthValue}" else "Tuần ${soTuan(a)}", "tu" to "$a", "den" to "$b",
            "vao" to tat.count { trong(ngay(it.s("tao_luc")), a, b) }, "ra" to tat.count { trong(ngay(it.s("xong_luc")), a, b) },
            "mo_cuoi" to mo.size, "qua_han" to mo.count { han(it)?.isBefore(b) == true },
            "ppc" to if (coHan.isEmpty()) null else coHan.count { it.s("tt") == XONG }.toDouble() / coHan.size, "tuong_lai" to a.isAfter(nay))
    }
    val ppcTuan = generateSequence(dauTuan(tu)) { it.plusWeeks(1) }.takeWhile { !it.isAfter(den) }.map { t ->
        val kh = tat.filter { trong(han(it), t, t.plusDays(6)) }; val x = kh.count { it.s("tt") == XONG }
        jo("nhan" to "Tuần ${soTuan(t)}", "tu" to "$t", "ke_hoach" to kh.size, "xong" to x, "ppc" to if (kh.isEmpty()) null else x.toDouble() / kh.size)
    }.toList()
    val ky1 = tat.filter { trong(han(it) ?: ngay(it.s("tao_luc")), tu, den) }
    val nhom = ky1.groupBy { it.s("nhom") }.map { (ma, vs) ->
        val x = vs.count { it.s("tt") == XONG }; val mo = vs.filter { !khep(it.s("tt")) }
        jo("nhom" to ma.ifBlank { "?" }, "ten" to tenNhom(ma), "tong" to vs.size, "xong" to x, "mo" to mo.size,
            "qua_han" to mo.count { han(it)?.isBefore(nay) == true }, "tich_luy" to x.toDouble() / vs.size)
    }
    val mo = tat.filter { !khep(it.s("tt")) }
    fun gap(v: JSONObject) = han(v)?.let { !it.isAfter(nay.plusDays(3)) } == true
    val eis = jo("lam_ngay" to mang(mo.filter { it.optBoolean("khan") && gap(it) }.map { it.s("ma") }),
        "len_lich" to mang(mo.filter { it.optBoolean("khan") && !gap(it) }.map { it.s("ma") }),
        "uy_thac" to mang(mo.filter { !it.optBoolean("khan") && gap(it) }.map { it.s("ma") }),
        "xem_lai" to mang(mo.filter { !it.optBoolean("khan") && !gap(it) }.map { it.s("ma") }))
    val tenViec = JSONObject().apply { tat.forEach { put(it.s("ma"), jo("ten_doc" to it.s("ten_doc").ifBlank { it.s("ten") }, "han" to it.s("han").ifBlank { null }, "tt" to hien(it).s("tt"), "nhom" to it.s("nhom"), "loai" to it.s("loai"))) } }
    val tuoi = mo.map { v -> jo("ma" to v.s("ma"), "ten_doc" to v.s("ten_doc").ifBlank { v.s("ten") }, "tuoi_ngay" to (ngay(v.s("tao_luc"))?.let { ChronoUnit.DAYS.between(it, nay) } ?: 0L),
        "han" to v.s("han").ifBlank { null }, "qua_han" to (han(v)?.isBefore(nay) == true), "nhom" to v.s("nhom"), "tt" to hien(v).s("tt")) }.sortedByDescending { it.optLong("tuoi_ngay") }
    val nhiet = generateSequence(tu) { it.plusDays(1) }.takeWhile { !it.isAfter(den) }.map { n ->
        jo("ngay" to "$n", "xong" to tat.count { ngay(it.s("xong_luc")) == n }, "han" to tat.count { han(it) == n })
    }.toList()
    val nangSuat = tat.count { trong(ngay(it.s("xong_luc")), nay.minusDays(27), nay) } / 4.0
    val tuanHet = if (nangSuat > 0) mo.size / nangSuat else null
    val t = tk.getJSONObject("tong")
    val nhanXet = listOfNotNull("Kỳ này ${t.optInt("xong")}/${t.optInt("viec")} việc đã xong.",
        t.optInt("qua_han").takeIf { it > 0 }?.let { "Còn $it việc quá hạn cần xử lý." },
        t.optInt("xong_tre").takeIf { it > 0 }?.let { "$it việc xong trễ hạn." })
    val (tuTruoc, denTruoc) = kyCua(tu.minusDays(1))
    return ok(JSONObject(tk.toString()).put("ky", ky).put("he", he).put("tu", "$tu").put("den", "$den").put("truoc", "$tuTruoc").put("sau", "${den.plusDays(1)}")
        .put("den_ngay", "${minOf(nay, den)}").put("hien_tai", trong(nay, tu, den)).put("tuong_lai", tu.isAfter(nay)).put("tuan_hc", soTuan(minOf(nay, den)))
        .put("chuoi", mang(chuoi)).put("ppc_tuan", mang(ppcTuan)).put("nhom", mang(nhom)).put("eisenhower", eis).put("ten_viec", tenViec)
        .put("tuoi_mo", mang(tuoi)).put("lich_nhiet", mang(nhiet)).put("nhan_xet", mang(nhanXet))
        .put("du_bao", jo("nang_suat_tuan" to nangSuat, "tuan_de_het" to tuanHet, "ngay_het_du_kien" to tuanHet?.let { "${nay.plusDays((it * 7).toLong())}" },
            "ghi_chu" to "Tính từ ${(nangSuat * 4).toInt()} việc xong trong 4 tuần qua, còn ${mo.size} việc mở."))
        .put("ky_truoc", tongKy(tat, tuTruoc, denTruoc, nhan(tuTruoc))))
}

/** Gợi ý tuần mới từ việc đang mở và văn bản chưa gắn việc; tổng kết tuần cũ từ việc của tuần này. */
internal fun MayChuGia.goiYTuan(r: YeuCau): TraLoi {
    val nay = homNay()
    val tuMoi = ngay(r.q["tu"])?.let { dauTuan(it) } ?: dauTuan(nay).plusWeeks(1)
    val tuCu = tuMoi.minusWeeks(1); val denMoi = tuMoi.plusDays(6)
    val tat = dsViec(r)
    val mo = tat.filter { !khep(it.s("tt")) && han(it)?.isAfter(denMoi) != true }
    val ung = mo.mapIndexed { i, v ->
        val h = han(v); val qua = h?.isBefore(tuMoi) == true
        jo("id" to "u${i + 1}", "ten_goi_y" to v.s("ten"), "nguon" to if (qua) "chuyen_tiep" else "moc",
            "can_cu" to mang(v.optJSONArray("vb_giao").ds().map { it.s("so") }),
            "ly_do" to when { h == null -> "Chưa có hạn"; qua -> "Hạn ${ngn(h)} chưa xong, chuyển sang tuần mới"; else -> "Hạn ${ngn(h)} trong tuần mới" },
            "uu_tien" to if (v.optBoolean("khan")) 1 else if (qua) 2 else 3, "chon" to (h != null), "ma_viec" to v.s("ma"), "han" to v.s("han").ifBlank { null }, "nhom" to v.s("nhom"))
    } + d.optJSONArray("vb").ds().filter { viecCuaVb(it.s("doc_id")) == null }.map { b ->
        jo("id" to "vb-${b.s("doc_id")}", "ten_goi_y" to b.s("ty").removePrefix("V/v ").replaceFirstChar { it.uppercase() }, "nguon" to "xlc_cho",
            "can_cu" to mang(listOf(b.s("so"))), "ly_do" to "Văn bản ${b.s("so")} đến ${ngn(ngay(b.s("ngay_den")) ?: nay)} chưa gắn việc", "uu_tien" to 2, "chon" to false, "han" to b.s("han").ifBlank { null })
    }
    val cu = tat.filter { tuanCua(it) == soTuan(tuCu) }
    val cuX = cu.filter { it.s("tt") == XONG }
    val tongKet = jo("xong" to mang(cuX.map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "vb_phat_hanh" to mang(it.optJSONArray("vb_phat_hanh").ds().map { p -> p.s("so") })) }),
        "dang_lam" to mang(cu.filter { it.s("tt") == "Đang làm" }.map { v -> val c = v.optJSONArray("viec_con").ds()
            jo("ma" to v.s("ma"), "ten" to v.s("ten"), "tien_do" to v.optInt("tien_do"), "viec_con" to if (c.isEmpty()) null else "${c.count { it.s("tt") == XONG }}/${c.size}") }),
        "chua_xong" to mang(cu.filter { !khep(it.s("tt")) }.map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "tt" to hien(it).s("tt"), "han" to it.s("han").ifBlank { null }, "chuyen_tiep" to true) }),
        "phat_sinh" to mang(tat.filter { trong(ngay(it.s("tao_luc")), tuCu, tuCu.plusDays(6)) }.map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "nguon" to "giao_moi", "so" to it.optJSONArray("vb_giao").ds().firstOrNull()?.s("so")) }),
        "ppc" to jo("ke_hoach" to cu.size, "xong" to cuX.size, "ty_le" to if (cu.isEmpty()) null else cuX.size.toDouble() / cu.size))
    fun tuanGy(t: LocalDate) = jo("tu" to "$t", "den" to "${t.plusDays(6)}", "so_tuan_hc" to soTuan(t), "nam_hc" to t.year, "nhan" to nhanTuan(t),
        "so_tuan_nh" to (ChronoUnit.WEEKS.between(dauTuan(LocalDate.of(if (t.monthValue >= 9) t.year else t.year - 1, 9, 1)), t) + 1))
    val luc = d.s("goi_y_luc").ifBlank { isoNay() }
    val goiY = jo("phien_ban" to d.optInt("goi_y_pb", 1), "luc" to luc, "nguon" to "may_chu_gia", "ngay_quet" to luc,
        "tuan_moi" to tuanGy(tuMoi), "tuan_cu" to tuanGy(tuCu), "ung_vien" to mang(ung),
        "da_loai" to mang(tat.filter { it.s("tt") == "Hủy" }.map { jo("ten" to it.s("ten"), "ly_do" to "Đã hủy", "ma_viec" to it.s("ma")) }),
        "cau_hoi" to mang(ung.filter { it.s("han").isBlank() }.mapIndexed { i, u -> jo("id" to "q${i + 1}", "cau" to "«${u.s("ten_goi_y")}» chưa có hạn — làm trong tuần mới không?", "ve" to u.s("id")) }),
        "tong_ket" to tongKet, "tep" to jo("mau" to "Mẫu kế hoạch tuần", "moi" to "Nhiem-vu-tuan-${soTuan(tuMoi)}.docx", "da_co" to false))
    val tram = d.optJSONArray("may").ds().firstOrNull { it.s("loai") == "tram" }?.s("ten_may")
    return ok(jo("tu" to "$tuMoi", "luc" to luc, "tram" to tram, "goi_y" to goiY, "ban_duyet" to (obj("ban_duyet").optJSONObject("$tuMoi") ?: JSONObject.NULL)))
}
