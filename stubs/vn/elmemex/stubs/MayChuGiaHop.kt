// Phần họp và văn bản của máy chủ giả (MayChuGia): cuộc họp, đoạn ghi âm, mốc, lượt lời, kết quả; văn bản và tệp.
package vn.elmemex.stubs

import org.json.JSONArray
import org.json.JSONObject

// Đứng thay phần họp của máy chủ Thư ký. Không chép lời thật: mỗi đoạn ghi âm nhận được thành
// một lượt lời ghi cỡ và độ dài của nó; kết quả (tóm tắt, kết luận, diễn biến, biên bản .docx)
// dựng từ thông tin cuộc họp và các lượt lời đang giữ.

internal fun MayChuGia.hopTheoId(id: String) = d.optJSONArray("hop").ds().firstOrNull { it.s("id") == id }

/** Dựng kết quả cuộc họp từ các lượt lời; tăng phiên bản. */
internal fun MayChuGia.tongHopHop(h: JSONObject, suaTay: Boolean = false) {
    if (!suaTay) {
        if (h.optJSONArray("luot") == null) h.put("luot", mang(h.optJSONArray("doan").ds().mapIndexed { i, dn ->
            jo("id" to i + 1, "bd" to dn.optLong("bat_dau_ms") / 1000.0, "nguoi_noi" to "Người nói ${i % 2 + 1}", "nguon_nguoi_noi" to "ai_doan", "da_sua" to false,
                "chu" to "Đoạn ghi âm ${dn.optInt("stt")}: ${dn.optLong("do_dai_ms") / 1000} giây, ${dn.optLong("kich_thuoc")} byte.", "khong_ro" to mang(emptyList()))
        }))
        val luot = h.optJSONArray("luot").ds()
        val tt = h.optJSONObject("thong_tin") ?: JSONObject()
        val ten = h.s("ten"); val ngayHop = ngay(h.s("bat_dau"))?.let { ngn(it) }.orEmpty()
        h.put("ket_qua", jo("co_docx" to true, "kiem" to "",
            "doc_to" to "Cuộc họp $ten ngày $ngayHop có ${luot.size} lượt phát biểu.",
            "tom_tat_nhanh" to jo("mot_cau" to "$ten: ${luot.size} lượt phát biểu của ${luot.map { it.s("nguoi_noi") }.distinct().size} người.",
                "y_chinh" to mang(luot.take(3).map { jo("text" to "${it.s("nguoi_noi")}: ${it.s("chu").take(160)}", "moc" to moc(it)) }),
                "con_treo" to mang(luot.filter { "?" in it.s("chu") }.map { it.s("chu") })),
            "ket_luan" to jo("mo_dau" to "Kết luận cuộc họp $ten ($ngayHop)" + (tt.optJSONObject("chu_tri")?.s("ho_ten")?.ifBlank { null }?.let { " do $it chủ trì" } ?: ""),
                "moc" to "0:00", "can_kiem" to mang(emptyList()),
                "giao_viec" to mang(luot.filter { it.s("chu").contains("giao", true) }.map {
                    jo("chu_tri" to it.s("nguoi_noi"), "noi_dung" to it.s("chu"), "han" to "", "lap" to "", "moc" to moc(it), "cua_toi" to false, "can_kiem" to mang(emptyList()))
                })),
            "dien_bien" to mang(listOf(jo("tieu_de" to "Diễn biến", "doan" to mang(luot.map { jo("text" to "${it.s("nguoi_noi")}: ${it.s("chu")}", "moc" to moc(it), "can_kiem" to false) }))))))
        h.put("tien_do", jo("chep_den" to (luot.lastOrNull()?.optDouble("bd", 0.0) ?: 0.0)))
        // Bản nghe gọn = các đoạn ghi âm nối lại (xem GET …/nghe-gon): dài bằng tổng các đoạn.
        h.put("nghe_gon_giay", h.optJSONArray("doan").ds().sumOf { it.optLong("do_dai_ms") } / 1000.0)
    }
    val pb = h.optInt("phien_ban") + 1
    h.put("phien_ban", pb).put("trang_thai", "xong")
    ds("cac_phien_ban", h).put(jo("phien_ban" to pb, "luc" to isoNay(), "sua_tay" to suaTay, "co_docx" to true))
    guiTin("hop_tien_do", jo("hop_id" to h.s("id"), "trang_thai" to "xong"))
    doi()
}

/** Mốc nghe của một lượt lời, dạng app đọc: "m:ss" hoặc "h:mm:ss". */
private fun moc(luot: JSONObject): String {
    val g = luot.optDouble("bd", 0.0).toLong()
    return if (g >= 3600) "%d:%02d:%02d".format(g / 3600, g / 60 % 60, g % 60) else "%d:%02d".format(g / 60, g % 60)
}

private fun MayChuGia.hienHop(h: JSONObject) = copy(h).apply { remove("luot"); remove("doan"); remove("moc") }

private fun bienBan(h: JSONObject): ByteArray {
    val kq = h.optJSONObject("ket_qua") ?: JSONObject()
    return docx(listOf("BIÊN BẢN CUỘC HỌP", h.s("ten"), kq.optJSONObject("ket_luan")?.s("mo_dau").orEmpty()) +
        kq.optJSONArray("dien_bien").ds().flatMap { it.optJSONArray("doan").ds().map { dn -> dn.s("text") } })
}

internal fun MayChuGia.hopVaVb(r: YeuCau): TraLoi? {
    r.khop("GET /api/vb/*")?.let { (id) ->
        val b = d.optJSONArray("vb").ds().firstOrNull { it.s("doc_id") == id } ?: return loi(404, "khong_co_vb", "Không có văn bản $id")
        val tep = b.optJSONArray("tep").ds()
        val v = viecCuaVb(id)
        val h = ngay(b.s("han"))
        return ok(jo("vb" to jo("so" to b.s("so"), "ngay_den" to b.s("ngay_den"), "han" to b.s("han").ifBlank { null }, "noi_gui" to b.s("noi_gui"),
                "noi_gui_gon" to b.s("noi_gui_gon"), "ty" to b.s("ty"), "khan" to b.optBoolean("khan"), "doc_id" to id, "ngay_vb" to b.s("ngay_vb"),
                "co_tom_tat" to true, "so_tep" to tep.size),
            "tom_tat" to (b.optJSONObject("tom_tat") ?: jo("viec_trong_tam" to mang(listOf(b.s("ty").removePrefix("V/v ").replaceFirstChar { it.uppercase() })),
                "han" to b.s("han").ifBlank { null }, "han_ghi" to h?.let { "Hạn xử lý ${ngn(it)}/${it.year}" },
                "doi_tuong" to mang(listOf(jo("ten" to b.s("noi_gui_gon").ifBlank { b.s("noi_gui") }, "viec" to "Nơi gửi"))),
                "viec_cua_toi" to v?.let { "Việc ${it.s("ma")}: ${it.s("ten")}" }, "nguon" to "trich_yeu", "model" to moHinhDung(), "luc" to isoNay())),
            "tep" to mang(tep.mapIndexed { i, t -> jo("stt" to i + 1, "ten" to t.s("ten"), "loai" to t.s("loai"), "kich_thuoc" to t.s("noi_dung").toByteArray().size) }),
            "tep_ngoai" to mang(emptyList()),
            "cau_doc" to "Văn bản số ${b.s("so")} của ${b.s("noi_gui")}: ${b.s("ty")}." + (h?.let { " Hạn xử lý ${ngn(it)}." } ?: "")))
    }
    r.khop("GET /api/vb/*/tep/*")?.let { (id, stt) ->
        val t = d.optJSONArray("vb").ds().firstOrNull { it.s("doc_id") == id }?.optJSONArray("tep").ds().getOrNull((stt.toIntOrNull() ?: 0) - 1)
            ?: return loi(404, "khong_co_tep", "Máy chủ chưa có tệp $stt của văn bản $id")
        return TraLoi(200, t.s("noi_dung").toByteArray(), t.s("loai").ifBlank { "application/octet-stream" })
    }
    r.khop("GET /api/hop/vb-goi-y")?.let {
        val q = r.q["q"].orEmpty().trim().lowercase()
        return ok(jo("vb" to mang(d.optJSONArray("vb").ds().filter { q.isBlank() || it.s("so").lowercase().contains(q) || it.s("ty").lowercase().contains(q) }
            .sortedByDescending { it.s("ngay_den") }.map {
                val n = it.optJSONArray("tep")?.length() ?: 0
                jo("doc_id" to it.s("doc_id"), "so" to it.s("so"), "ty" to it.s("ty"), "ngay_vb" to it.s("ngay_vb"), "la_giay_moi" to it.optBoolean("la_giay_moi"),
                    "so_tep" to n, "so_tep_tren_may_chu" to n)
            })))
    }
    r.khop("GET /api/hop")?.let {
        val n = r.q["gioi_han"]?.toIntOrNull() ?: 50
        return ok(jo("hop" to mang(d.optJSONArray("hop").ds().sortedByDescending { it.s("bat_dau") }.take(n)
            .map { jo("id" to it.s("id"), "ten" to it.s("ten"), "trang_thai" to it.s("trang_thai"), "bat_dau" to it.s("bat_dau")) })))
    }
    if (r.khop("POST /api/hop") != null || r.khop("POST /api/hop/du-kien") != null) {
        val duKien = r.p.size == 3
        if (!duKien && !r.j.optBoolean("da_thong_bao_ghi_am")) return loi(400, "chua_thong_bao_ghi_am", "Cần báo mọi người trước khi ghi âm")
        if (r.j.s("ten").isBlank()) return loi(400, "thieu_ten", "Cuộc họp cần tên")
        val h = copy(r.j).put("id", hex(8)).put("trang_thai", if (duKien) "du_kien" else "dang_ghi").put("phien_ban", 0)
            .put("bat_dau", r.j.s("bat_dau").ifBlank { isoNay() }).put("tai_lieu", r.j.optJSONArray("tai_lieu") ?: JSONArray())
        ds("hop").put(h); daTraLoi(r.j); doi()
        return ok(jo("hop" to hienHop(h)))
    }
    val id = r.p.getOrNull(2) ?: return null
    if (r.p.size < 3 || r.p[1] != "hop") return null
    val h = hopTheoId(id) ?: return loi(404, "khong_co_hop", "Không có cuộc họp $id")
    r.khop("GET /api/hop/*")?.let { return ok(jo("hop" to hienHop(h))) }
    r.khop("POST /api/hop/*")?.let { return suaHop(h, r.j) }
    r.khop("POST /api/hop/*/bat-dau")?.let {
        // Đã bắt đầu (ở máy khác, hoặc bấm lại): không đổi gì, trả cuộc họp như đang có.
        if (h.s("trang_thai") != "du_kien") return ok(jo("hop" to hienHop(h)))
        if (!r.j.optBoolean("da_thong_bao_ghi_am")) return loi(400, "chua_thong_bao_ghi_am", "Cần báo mọi người trước khi ghi âm")
        r.j.optJSONObject("thong_tin")?.let { h.put("thong_tin", it) }
        h.put("trang_thai", "dang_ghi").put("bat_dau", isoNay()); doi()
        return ok(jo("hop" to hienHop(h)))
    }
    r.khop("POST /api/hop/*/moc")?.let {
        val moc = r.j.optJSONArray("moc") ?: return loi(400, "thieu_moc", "Thiếu danh sách mốc")
        for (i in 0 until moc.length()) ds("moc", h).put(moc.get(i))
        doi(); return ok(jo("so_moc" to h.getJSONArray("moc").length()))
    }
    r.khop("PUT /api/hop/*/doan/*")?.let { (_, stt) ->
        val sha = r.h("x-sha256").orEmpty()
        if (sha.isNotBlank() && !sha.equals(sha256(r.than), true)) return loi(400, "sai_sha256", "Mã kiểm tra của đoạn $stt không khớp")
        val n = stt.toIntOrNull() ?: return loi(400, "stt_khong_hop_le", "Số đoạn không hợp lệ")
        tep["hop/$id/$n"] = r.than
        val doan = ds("doan", h)
        doan.ds().firstOrNull { it.optInt("stt") == n }?.let { xoaKhoi(doan, it) }
        doan.put(jo("stt" to n, "bat_dau_ms" to (r.h("x-bat-dau-ms")?.toLongOrNull() ?: 0L), "do_dai_ms" to (r.h("x-do-dai-ms")?.toLongOrNull() ?: 0L),
            "kich_thuoc" to r.than.size, "sha256" to sha256(r.than), "loai" to r.h("Content-Type")))
        if (h.s("trang_thai") == "dang_chep" && doan.length() >= h.optInt("so_doan")) tongHopHop(h) else doi()
        return ok(jo("stt" to n, "da_nhan" to doan.length()))
    }
    r.khop("POST /api/hop/*/ket-thuc")?.let {
        if (h.s("trang_thai") != "dang_ghi") return loi(409, "sai_trang_thai", "Cuộc họp không đang ghi")
        h.put("ket_thuc", isoNay()).put("so_doan", r.j.optInt("so_doan")).put("thong_qua", if (r.j.has("thong_qua")) r.j.opt("thong_qua") else null)
        if ((h.optJSONArray("doan")?.length() ?: 0) >= h.optInt("so_doan")) tongHopHop(h)
        else { h.put("trang_thai", "dang_chep"); guiTin("hop_tien_do", jo("hop_id" to id, "trang_thai" to "dang_chep")); doi() }
        return ok(jo("hop" to hienHop(h)))
    }
    r.khop("GET /api/hop/*/luot")?.let { return ok(jo("luot" to (h.optJSONArray("luot") ?: JSONArray()))) }
    r.khop("POST /api/hop/*/luot/*")?.let { (_, lid) ->
        val l = h.optJSONArray("luot").ds().firstOrNull { it.s("id") == lid || it.optDouble("id").toLong().toString() == lid } ?: return loi(404, "khong_co_luot", "Không có lượt $lid")
        val cu = l.s("nguoi_noi")
        l.put("chu", r.j.s("chu").ifBlank { l.s("chu") }).put("da_sua", true)
        if (r.j.has("nguoi_noi")) {
            val moi = if (r.j.isNull("nguoi_noi")) null else r.j.s("nguoi_noi")
            (if (r.j.optBoolean("ap_cum")) h.optJSONArray("luot").ds().filter { it.s("nguoi_noi") == cu } else listOf(l)).forEach { it.put("nguoi_noi", moi).put("nguon_nguoi_noi", "sua_tay") }
        }
        doi(); return ok(jo("luot" to l))
    }
    r.khop("GET /api/hop/*/nghe-gon")?.let {
        val doan = h.optJSONArray("doan").ds().sortedBy { it.optInt("stt") }.mapNotNull { tep["hop/$id/${it.optInt("stt")}"] }
        if (doan.isEmpty()) return loi(404, "khong_co_ghi_am", "Cuộc họp chưa có ghi âm")
        return TraLoi(200, doan.fold(ByteArray(0)) { a, b -> a + b }, "audio/ogg")
    }
    r.khop("GET /api/hop/*/ban-do-gon")?.let {
        var gon = 0.0
        val bd = h.optJSONArray("doan").ds().sortedBy { it.optInt("stt") }.map {
            val dau = it.optLong("bat_dau_ms") / 1000.0; val dai = it.optLong("do_dai_ms") / 1000.0
            JSONArray().put(dau).put(dau + dai).put(gon).also { gon += dai }
        }
        return TraLoi(200, mang(bd).toString().toByteArray())
    }
    if (r.khop("GET /api/hop/*/docx/*") != null || r.khop("GET /api/hop/*/bien-ban.docx") != null) {
        if (h.optJSONObject("ket_qua") == null) return loi(404, "chua_co_ket_qua", "Cuộc họp chưa có kết quả")
        return TraLoi(200, bienBan(h), DOCX)
    }
    r.khop("POST /api/hop/*/dung-lai")?.let {
        when (h.s("trang_thai")) {
            "du_kien", "dang_ghi" -> return loi(409, "chua_ket_thuc", "Cuộc họp chưa kết thúc")
            "dang_chep", "dang_tong_hop" -> if (!r.j.optBoolean("chi_dung")) return loi(409, "dang_tong_hop", "Đang tổng hợp, chờ xong rồi làm lại")
        }
        if (r.j.optBoolean("chi_dung")) { if (h.s("trang_thai") != "xong") tongHopHop(h) } else { h.remove("ket_qua"); tongHopHop(h) }
        return ok(jo("phien_ban" to h.optInt("phien_ban")))
    }
    r.khop("POST /api/hop/*/tai-lieu")?.let {
        val ten = r.q["ten"]
        if (ten != null) { tep["hop/$id/tai-lieu/$ten"] = r.than; ds("tai_lieu", h).put(jo("ten" to ten, "kich_thuoc" to r.than.size)) }
        else r.j.optJSONArray("vb").ds().forEach { ds("tai_lieu", h).put(jo("ten" to "${it.s("so")} ${it.s("ty")}".trim(), "doc_id" to it.s("doc_id").ifBlank { null })) }
        doi(); return ok(jo("tai_lieu" to h.optJSONArray("tai_lieu")))
    }
    return null
}

/** Sửa cuộc họp: phiên bản phải khớp; sửa kết quả thì thành một phiên bản sửa tay mới. */
private fun MayChuGia.suaHop(h: JSONObject, j: JSONObject): TraLoi {
    if (j.has("phien_ban") && j.optInt("phien_ban") != h.optInt("phien_ban"))
        return loi(409, "phien_ban_da_doi", "Cuộc họp đã có phiên bản ${h.optInt("phien_ban")}, tải lại rồi sửa")
    when (h.s("trang_thai")) {
        "dang_tong_hop", "dang_chep" -> return loi(409, "dang_tong_hop", "Đang tổng hợp, chờ xong rồi sửa")
        "dang_ghi" -> if (j.has("ket_qua")) return loi(409, "dang_ghi", "Đang ghi, chưa sửa kết quả được")
    }
    val bd = tg(j.s("bat_dau").ifBlank { h.s("bat_dau") }); val kt = tg(j.s("ket_thuc").ifBlank { h.s("ket_thuc") })
    if (bd != null && kt != null && kt.isBefore(bd)) return loi(400, "ket_thuc_khong_hop_le", "Giờ kết thúc trước giờ bắt đầu")
    for (k in listOf("ten", "bat_dau", "ket_thuc", "thong_tin", "thong_qua")) if (j.has(k)) h.put(k, j.opt(k))
    j.optJSONObject("ket_qua")?.let { h.put("ket_qua", it.put("_sua_tay", jo("luc" to isoNay()))); tongHopHop(h, suaTay = true) } ?: doi()
    return ok(jo("phien_ban_moi" to h.optInt("phien_ban"), "hop" to hienHop(h)))
}
