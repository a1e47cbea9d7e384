// Phần lệnh/hỏi của máy chủ giả (MayChuGia): lệnh và dự thảo, hỏi đáp, mẫu, mô hình AI, bộ nhớ, xác nhận, quét iOffice.
package vn.elmemex.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

// Đứng thay phần "máy tính + AI" của máy chủ Thư ký. Không có AI thật: dự thảo, câu trả lời,
// đề xuất việc, kết quả quét đều dựng từ yêu cầu và dữ liệu đang giữ. Trạng thái lệnh đi
// dang_lam/sua → cho_duyet và dang_trinh → da_trinh ở lần đọc kế tiếp (như máy tính vừa làm xong).

internal fun MayChuGia.moHinhDung() = obj("mo_hinh").let { it.s("cua_toi").ifBlank { it.s("mac_dinh_quan_tri") } }
internal fun MayChuGia.lenhTheoId(id: String) = d.optJSONArray("lenh").ds().firstOrNull { it.s("id") == id }

internal fun MayChuGia.nhatKy(l: JSONObject, ai: String, viec: String, ghiChu: String? = null) =
    ds("nhat_ky", l).put(jo("luc" to isoNay(), "ai" to ai, "viec" to viec, "ghi_chu" to ghiChu))

/** "Máy tính" soạn (lại) dự thảo: lần mới, tóm tắt và tệp dựng từ yêu cầu, việc, ý kiến sửa. */
internal fun MayChuGia.soanLenh(l: JSONObject) {
    val lan = l.optInt("lan") + 1
    val v = viecTheoMa(l.s("ma_viec"))
    val yk = l.s("y_kien_sua")
    l.put("lan", lan).put("trang_thai", "cho_duyet").put("cap_nhat", isoNay()).put("model", l.s("model").ifBlank { moHinhDung() })
        .put("tom_tat", mang(listOfNotNull("Dự thảo lần $lan: ${l.s("yeu_cau")}", v?.let { "Việc ${it.s("ma")}: ${it.s("ten")}" },
            l.s("so_vb").ifBlank { null }?.let { "Căn cứ văn bản số $it" }, yk.ifBlank { null }?.let { "Đã sửa theo ý kiến: $it" })))
    l.put("tep", mang(listOf(jo("stt" to 1, "ten" to "Du-thao-${l.s("id")}-lan-$lan.docx", "loai" to DOCX, "kich_thuoc" to docxLenh(l).size),
        jo("stt" to 2, "ten" to "Du-thao-${l.s("id")}-lan-$lan.pdf", "loai" to "application/pdf", "kich_thuoc" to pdf(dongLenh(l)).size))))
    nhatKy(l, "aword", "Soạn dự thảo lần $lan", yk.ifBlank { null })
}

internal fun MayChuGia.docxLenh(l: JSONObject) = docx(dongLenh(l))
internal fun dongLenh(l: JSONObject) = listOf(l.s("yeu_cau")) + (0 until (l.optJSONArray("tom_tat")?.length() ?: 0)).map { l.getJSONArray("tom_tat").optString(it) }

/** Bản PDF của dự thảo (như máy tính xuất kèm tệp Word): mỗi dòng một trang A4, chữ ngoài ASCII thay bằng "?". */
internal fun pdf(dong: List<String>): ByteArray {
    val trang = dong.ifEmpty { listOf("") }
    val vat = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${trang.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${trang.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    trang.forEach { d ->
        val chu = "BT /F1 12 Tf 56 780 Td (${d.map { if (it.code in 32..126 && it !in "()\\") it else '?' }.joinToString("")}) Tj ET"
        vat += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${vat.size + 2} 0 R >>"
        vat += "<< /Length ${chu.length} >>\nstream\n$chu\nendstream"
    }
    val b = StringBuilder("%PDF-1.4\n"); val viTri = vat.mapIndexed { i, v -> b.length.also { b.append("${i + 1} 0 obj\n$v\nendobj\n") } }
    val xref = b.length
    b.append("xref\n0 ${vat.size + 1}\n0000000000 65535 f \n"); viTri.forEach { b.append("%010d 00000 n \n".format(it)) }
    b.append("trailer\n<< /Size ${vat.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return b.toString().toByteArray(Charsets.US_ASCII)
}

/** Lệnh tiến một bước khi được đọc lại. */
internal fun MayChuGia.tienTrien(l: JSONObject) {
    // "dang_soan": máy tính còn đang soạn (dữ liệu đặt sẵn) — lệnh giữ nguyên, hàng đợi làm tiếp còn đó.
    if (l.optBoolean("dang_soan")) return
    when (l.s("trang_thai")) {
        "moi", "dang_lam", "sua" -> {
            val hang = l.optJSONArray("hang_doi_lam_tiep").ds()
            if (hang.isNotEmpty()) l.put("y_kien_sua", hang.joinToString("; ") { it.s("y_kien") }).put("hang_doi_lam_tiep", mang(emptyList()))
            soanLenh(l); guiTin("lenh_cap_nhat", jo("lenh_id" to l.s("id"), "trang_thai" to "cho_duyet")); doi()
        }
        "dang_trinh" -> {
            l.put("trang_thai", "da_trinh"); obj("trinh", l).put("ket_qua_luc", isoNay())
            nhatKy(l, "aword", "Đã trình ${obj("trinh", l).optJSONObject("buoc")?.s("ten").orEmpty()}"); doi()
        }
    }
}

internal fun MayChuGia.hienLenh(l: JSONObject) = copy(l).put("so_lam_tiep", l.optJSONArray("hang_doi_lam_tiep")?.length() ?: 0)

internal fun MayChuGia.lenhVaHoi(r: YeuCau): TraLoi? {
    r.khop("GET /api/lenh/mau")?.let {
        val ma = r.q["ma_viec"].orEmpty()
        if (ma.isNotBlank() && viecTheoMa(ma) == null) return loi(404, "khong_co_viec", "Không có việc $ma")
        return ok(copy(obj("mau_lenh")))
    }
    r.khop("POST /api/lenh/mau")?.let {
        val nhan = r.j.s("nhan").trim(); val cau = r.j.s("cau").trim()
        if (nhan.isBlank() || nhan.length > 40 || cau.isBlank() || cau.length > 1000) return loi(400, "mau_khong_hop_le", "Nhãn 1–40 ký tự, câu 1–1000 ký tự")
        val m = jo("id" to "toi_${idMoi()}", "nhan" to nhan, "cau" to cau, "loai_ket_qua" to r.j.s("loai_ket_qua").ifBlank { null }, "can_viec" to false)
        ds("cua_toi", obj("mau_lenh")).put(m); doi()
        return ok(jo("mau" to m))
    }
    r.khop("POST /api/lenh/mau/*/xoa")?.let { (id) ->
        val a = ds("cua_toi", obj("mau_lenh"))
        xoaKhoi(a, a.ds().firstOrNull { it.s("id") == id } ?: return loi(404, "khong_co_mau", "Không có mẫu $id")); doi()
        return ok()
    }
    r.khop("GET /api/lenh/cau-hinh-trinh")?.let { return ok(jo("cau_hinh" to copy(obj("cau_hinh_trinh")).put("cap_nhat_luc", isoNay()))) }
    r.khop("GET /api/lenh")?.let {
        val n = r.q["gioi_han"]?.toIntOrNull() ?: 20
        val ds = d.optJSONArray("lenh").ds().onEach { tienTrien(it) }.sortedByDescending { it.s("cap_nhat").ifBlank { it.s("luc") } }.take(n)
        return ok(jo("lenh" to mang(ds.map { hienLenh(it) })))
    }
    r.khop("POST /api/lenh")?.let { return taoLenh(r) }
    r.khop("GET /api/lenh/*/*/*")?.let { (id, loai, stt) ->
        val l = lenhTheoId(id) ?: return loi(404, "khong_co_lenh", "Không có lệnh $id")
        return when {
            loai == "tep" -> when (l.optJSONArray("tep").ds().firstOrNull { it.optInt("stt") == stt.toIntOrNull() }?.s("loai")) {
                null -> loi(404, "khong_co_tep", "Lệnh $id không có tệp $stt")
                "application/pdf" -> TraLoi(200, pdf(dongLenh(l)), "application/pdf")
                else -> TraLoi(200, docxLenh(l), DOCX)
            }
            loai == "anh-trinh" && l.optJSONObject("trinh") != null -> TraLoi(200, anhTrinh(l, stt), "image/png")
            else -> loi(404, "khong_co_tep", "Lệnh $id không có $loai/$stt")
        }
    }
    r.khop("* /api/lenh/*")?.let { (id) ->
        val l = lenhTheoId(id) ?: return loi(404, "khong_co_lenh", "Không có lệnh $id")
        tienTrien(l); return ok(jo("lenh" to hienLenh(l)))
    }
    r.khop("POST /api/lenh/*/*")?.let { (id, viec) ->
        val l = lenhTheoId(id) ?: return loi(404, "khong_co_lenh", "Không có lệnh $id")
        val kq = when (viec) { "duyet" -> duyetLenh(l, r.j); "trinh" -> trinhLenh(l, r.j); "lam-tiep" -> lamTiep(l, r.j); else -> return null }
        kq?.let { return it }
        guiTin("lenh_cap_nhat", jo("lenh_id" to id, "trang_thai" to l.s("trang_thai"))); doi()
        return ok(jo("lenh" to hienLenh(l)))
    }
    r.khop("POST /api/hoi")?.let { return hoi(r) }
    r.khop("GET /api/hoi/goi-y")?.let {
        val ma = r.q["ma_viec"].orEmpty()
        val v = viecTheoMa(ma)
        val goiY = if (v != null) listOf("Việc «${v.s("ten")}» đến đâu rồi?", "Hạn việc ${v.s("ma")} là khi nào?", "Việc ${v.s("ma")} căn cứ văn bản nào?")
        else dsViec(r).filter { !khep(it.s("tt")) }.sortedBy { it.s("han").ifBlank { "9" } }.take(4).map { "Việc «${it.s("ten")}» cần làm gì tiếp?" } +
            "Tuần ${soTuan(homNay())} còn bao nhiêu việc mở?"
        return ok(jo("goi_y" to mang(goiY.take(6))))
    }
    r.khop("GET /api/hoi/hoi-thoai/*")?.let { (id) ->
        val h = obj("hoi_thoai").optJSONObject(id) ?: return loi(404, "khong_co_hoi_thoai", "Không có cuộc hỏi $id")
        return ok(jo("hoi_thoai" to h))
    }
    if (r.khop("DELETE /api/hoi/hoi-thoai/*") != null || r.khop("POST /api/hoi/hoi-thoai/*/xoa") != null) {
        obj("hoi_thoai").remove(r.p[3]) ?: return loi(404, "khong_co_hoi_thoai", "Không có cuộc hỏi ${r.p[3]}")
        doi(); return ok()
    }
    r.khop("POST /api/de-xuat-viec")?.let {
        val so = r.j.s("so").trim()
        val b = d.optJSONArray("vb").ds().firstOrNull { it.s("so").equals(so, true) } ?: return loi(404, "khong_co_vb", "Không có văn bản số $so")
        val qt = obj("bo_nho").optJSONArray("quy_tac").ds().firstOrNull { q -> (0 until (q.optJSONArray("dau_hieu")?.length() ?: 0)).any { b.s("ty").contains(q.getJSONArray("dau_hieu").getString(it), true) } }
        val ten = b.s("ty").removePrefix("V/v ").replaceFirstChar { it.uppercase() }
        return ok(jo("model" to moHinhDung(), "de_xuat" to jo("ten" to ten, "ten_doc" to ten.lowercase().take(40), "nhom" to (qt?.s("nhom") ?: "van_ban"),
            "loai" to (qt?.s("loai") ?: "cong_van"), "he_tuan" to "", "vai_tro" to (qt?.s("vai_tro") ?: "Chủ trì"), "dau_moi" to b.s("noi_gui_gon"), "phoi_hop" to "",
            "han" to b.s("han").ifBlank { null }, "viec_con" to mang(emptyList()),
            "ly_do" to "Theo văn bản ${b.s("so")} ngày ${ngn(ngay(b.s("ngay_vb")) ?: homNay())} của ${b.s("noi_gui")}" + (qt?.let { ", quy tắc «${it.s("vb_mau")}»" } ?: ""))))
    }
    r.khop("POST /api/viec-ca-nhan/phan-tich")?.let { return phanTich(r.j) }
    r.khop("GET /api/ai/mo-hinh")?.let { return ok(copy(obj("mo_hinh"))) }
    r.khop("POST /api/ai/mo-hinh")?.let {
        val id = r.j.s("cua_toi")
        if (id.isNotBlank() && obj("mo_hinh").optJSONArray("ds").ds().none { it.s("id") == id }) return loi(400, "mo_hinh_khong_co", "Không có mô hình $id")
        obj("mo_hinh").put("cua_toi", id); doi(); return ok()
    }
    r.khop("GET /api/bo-nho")?.let { return ok(jo("bo_nho" to obj("bo_nho"))) }
    r.khop("POST /api/bo-nho")?.let {
        val bn = obj("bo_nho"); val nd = r.j.s("noi_dung").trim()
        when (r.j.s("loai")) {
            "ghi_nho" -> if (nd.isBlank()) return loi(400, "thieu_noi_dung", "Thiếu nội dung") else ds("ghi_nho", bn).put(jo("noi_dung" to nd, "nguon" to "dien_thoai", "luc" to isoNay()))
            "bo_ghi_nho" -> xoaKhoi(ds("ghi_nho", bn), bn.optJSONArray("ghi_nho").ds().firstOrNull { it.s("noi_dung") == nd } ?: return loi(404, "khong_co", "Thư ký không nhớ «$nd»"))
            "bo_qua_hoi", "bo_qua_thu_muc" -> ds(r.j.s("loai"), bn).put(nd)
            "bo_quy_tac" -> xoaKhoi(ds("quy_tac", bn), bn.optJSONArray("quy_tac").ds().firstOrNull { q ->
                (0 until (q.optJSONArray("dau_hieu")?.length() ?: 0)).joinToString(", ") { q.getJSONArray("dau_hieu").getString(it) }.ifBlank { q.s("vb_mau") } == nd
            } ?: return loi(404, "khong_co", "Không có quy tắc «$nd»"))
            else -> return loi(400, "loai_khong_hop_le", "Không biết loại bộ nhớ «${r.j.s("loai")}»")
        }
        daTraLoi(r.j)
        bn.put("tom_tat", "Thư ký nhớ ${bn.optJSONArray("ghi_nho")?.length() ?: 0} điều và ${bn.optJSONArray("quy_tac")?.length() ?: 0} quy tắc xếp văn bản.").put("cap_nhat", isoNay())
        doi(); return ok(jo("bo_nho" to bn))
    }
    r.khop("GET /api/xac-nhan")?.let {
        val con = d.optJSONArray("xac_nhan").ds().filter { !it.has("tra_loi_luc") && tg(it.s("het_han"))?.isBefore(java.time.OffsetDateTime.now()) != true }
        return ok(jo("xac_nhan" to mang(con)))
    }
    r.khop("POST /api/xac-nhan/*")?.let { (id) ->
        val x = d.optJSONArray("xac_nhan").ds().firstOrNull { it.s("id") == id } ?: return loi(404, "khong_co", "Không có yêu cầu xác nhận $id")
        if (x.has("tra_loi_luc")) return loi(409, "da_tra_loi", "Yêu cầu này đã được trả lời")
        if (tg(x.s("het_han"))?.isBefore(java.time.OffsetDateTime.now()) == true) return loi(410, "het_han", "Yêu cầu đã hết hạn")
        val tl = r.j.s("tra_loi").ifBlank { if (r.j.optBoolean("dong_y")) "Đồng ý" else "Không đồng ý" }
        x.put("tra_loi", tl).put("tra_loi_luc", isoNay()).put("ap_dung_ca_lenh", r.j.optBoolean("ap_dung_ca_lenh"))
        lenhTheoId(x.s("lenh_id"))?.let { nhatKy(it, "dien_thoai", "Trả lời: ${x.s("cau_hoi").ifBlank { x.s("mo_ta") }}", tl) }
        doi(); return ok(jo("thong_diep" to "Đã gửi: $tl"))
    }
    r.khop("POST /api/quet-ioffice")?.let { return taoQuet(r) }
    r.khop("GET /api/quet-ioffice/*")?.let { (id) ->
        val q = obj("quet").optJSONObject(id) ?: return loi(404, "khong_co_quet", "Không có lượt quét $id")
        if (q.s("trang_thai") != "xong") buocQuet(r, q)
        return ok(jo("tram_truc_tuyen" to true, "quet" to q))
    }
    return null
}

private fun MayChuGia.taoLenh(r: YeuCau): TraLoi {
    val j = r.j; val yc = j.s("yeu_cau").trim()
    if (yc.isBlank()) return loi(400, "thieu_yeu_cau", "Thiếu yêu cầu")
    if (yc.length > 4000) return loi(400, "yeu_cau_qua_dai", "Yêu cầu quá 4000 ký tự")
    val idYc = j.s("id_yeu_cau")
    d.optJSONArray("lenh").ds().firstOrNull { idYc.isNotBlank() && it.s("id_yeu_cau") == idYc }?.let { return ok(jo("lenh" to hienLenh(it), "trung" to true)) }
    val ma = j.s("ma_viec")
    val v = if (ma.isBlank()) null else viecTheoMa(ma) ?: return loi(404, "khong_co_viec", "Không có việc $ma")
    val so = j.s("so").trim()
    val b = d.optJSONArray("vb").ds().firstOrNull { j.s("doc_id").isNotBlank() && it.s("doc_id") == j.s("doc_id") || so.isNotBlank() && it.s("so").equals(so, true) }
        ?: v?.optJSONArray("vb_giao").ds().firstOrNull()
    if (so.isNotBlank() && b == null) return loi(404, "khong_co_vb", "Không có văn bản số $so")
    val l = jo("id" to "${idMoi()}", "id_yeu_cau" to idYc.ifBlank { null }, "ma_viec" to ma.ifBlank { null }, "ten_viec" to v?.s("ten"),
        "doc_id" to b?.s("doc_id"), "so_vb" to b?.s("so"), "yeu_cau" to yc, "loai_ket_qua" to j.s("loai_ket_qua").ifBlank { "van_ban" },
        "mau_id" to j.s("mau_id").ifBlank { null }, "model" to j.s("model").ifBlank { moHinhDung() }, "hoi_id" to j.s("hoi_id").ifBlank { null },
        "trang_thai" to "dang_lam", "luc" to isoNay(), "cap_nhat" to isoNay(), "lan" to 0)
    nhatKy(l, "dien_thoai", "Ra lệnh", yc); daTraLoi(j)
    ds("lenh").put(l)
    hoatDong("Soạn: ${yc.take(60)}", "lenh_xu_ly", v?.s("ma"), l.s("id"))
    guiTin("lenh_cap_nhat", jo("lenh_id" to l.s("id"), "trang_thai" to "dang_lam")); doi()
    return ok(jo("lenh" to hienLenh(l), "vao_hang_doi" to false))
}

private fun MayChuGia.duyetLenh(l: JSONObject, j: JSONObject): TraLoi? {
    // Hủy được khi còn mở hoặc lỗi; soạn lại (sua) được sau lỗi; còn lại chỉ khi chờ duyệt.
    val duoc = l.s("trang_thai") == "cho_duyet" || j.s("quyet_dinh") == "huy" && l.s("trang_thai") in listOf("moi", "dang_lam", "sua", "loi") ||
        j.s("quyet_dinh") == "sua" && l.s("trang_thai") == "loi"
    if (!duoc) return loi(409, "sai_trang_thai", "Lệnh đang ở trạng thái ${l.s("trang_thai")}, không duyệt được")
    val yk = j.s("y_kien").ifBlank { null }
    when (j.s("quyet_dinh")) {
        "duyet" -> { l.put("trang_thai", "da_duyet"); nhatKy(l, "dien_thoai", "Duyệt", yk); j.optJSONObject("trinh")?.let { return trinhLenh(l, jo("trinh" to it)) } }
        "sua" -> { l.put("trang_thai", "sua").put("y_kien_sua", yk); nhatKy(l, "dien_thoai", "Yêu cầu sửa", yk) }
        "huy" -> { l.put("trang_thai", "huy"); nhatKy(l, "dien_thoai", "Hủy lệnh", yk) }
        else -> return loi(400, "quyet_dinh_khong_hop_le", "Quyết định phải là duyet, sua hoặc huy")
    }
    l.put("cap_nhat", isoNay()); return null
}

private fun MayChuGia.trinhLenh(l: JSONObject, j: JSONObject): TraLoi? {
    val ch = obj("cau_hinh_trinh")
    if (!ch.optBoolean("bat")) return loi(403, "trinh_chua_bat", "Chưa bật trình trên máy chủ")
    if (l.s("trang_thai") in listOf("dang_trinh", "da_trinh")) return loi(409, "da_trinh", "Lệnh đã trình")
    // Trình lại sau lần lỗi (trạng thái "loi" còn thông tin trình) như máy chủ thật.
    if (l.s("trang_thai") !in listOf("cho_duyet", "da_duyet") && !(l.s("trang_thai") == "loi" && l.has("trinh")))
        return loi(409, "sai_trang_thai", "Chưa có dự thảo để trình")
    val t = j.optJSONObject("trinh") ?: return loi(400, "thieu_trinh", "Thiếu nội dung trình")
    val buoc = ch.optJSONArray("buoc").ds().firstOrNull { it.s("ma") == t.s("buoc") } ?: return loi(400, "buoc_khong_co", "Không có bước trình «${t.s("buoc")}»")
    if (t.s("nguoi").isBlank()) return loi(400, "thieu_nguoi_nhan", "Thiếu người nhận trình")
    l.put("trang_thai", "dang_trinh").put("cap_nhat", isoNay()).put("trinh", jo("buoc" to copy(buoc), "nguoi" to t.s("nguoi"), "y_kien_trinh" to t.s("y_kien_trinh").ifBlank { null },
        "buoc_da_lam" to mang(listOf("dang_nhap", "tao_ban_ghi", "dinh_kem", "trinh")), "da_kiem_ioffice" to j.optBoolean("da_kiem_ioffice"),
        "anh" to mang(listOf(jo("stt" to 1, "ten" to "trinh-1.png", "loai" to "image/png", "url" to "/api/lenh/${l.s("id")}/anh-trinh/1")))))
    nhatKy(l, "dien_thoai", "Trình ${buoc.s("ten")} — ${t.s("nguoi")}", t.s("y_kien_trinh").ifBlank { null })
    return null
}

private fun MayChuGia.lamTiep(l: JSONObject, j: JSONObject): TraLoi? {
    val hang = ds("hang_doi_lam_tiep", l)
    if (j.optBoolean("huy_hang_doi")) {
        val n = hang.length(); l.put("hang_doi_lam_tiep", mang(emptyList())); doi()
        return ok(jo("so_bo" to n, "lenh" to hienLenh(l), "thong_diep" to "Đã bỏ $n ý kiến đang chờ"))
    }
    val yk = j.s("y_kien").trim()
    if (yk.isBlank()) return loi(400, "thieu_y_kien", "Thiếu ý kiến")
    val idYc = j.s("id_yeu_cau")
    if (idYc.isNotBlank() && (hang.ds() + l.optJSONArray("nhat_ky").ds()).any { it.s("id_yeu_cau") == idYc }) return ok(jo("trung" to true, "lenh" to hienLenh(l)))
    if (l.s("trang_thai") == "huy") return loi(409, "sai_trang_thai", "Lệnh đã hủy")
    if (l.s("trang_thai") in listOf("dang_lam", "sua")) {
        if (hang.length() >= 5) return loi(409, "hang_doi_day", "Đã có 5 ý kiến đang chờ")
        hang.put(jo("y_kien" to yk, "luc" to isoNay(), "boi" to "dien_thoai", "id_yeu_cau" to idYc.ifBlank { null })); doi()
        return ok(jo("vao_hang_doi" to true, "vi_tri" to hang.length(), "lam_ngay" to false, "lenh" to hienLenh(l)))
    }
    l.put("trang_thai", "sua").put("y_kien_sua", yk).put("cap_nhat", isoNay())
    ds("nhat_ky", l).put(jo("luc" to isoNay(), "ai" to "dien_thoai", "viec" to "Làm tiếp", "ghi_chu" to yk, "id_yeu_cau" to idYc.ifBlank { null }))
    guiTin("lenh_cap_nhat", jo("lenh_id" to l.s("id"), "trang_thai" to "sua")); doi()
    return ok(jo("vao_hang_doi" to false, "vi_tri" to 0, "lam_ngay" to true, "lenh" to hienLenh(l)))
}

/** Ảnh chụp bước trình: một ảnh PNG nhỏ, màu theo số thứ tự. */
private fun anhTrinh(l: JSONObject, stt: String): ByteArray {
    val a = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
    a.createGraphics().apply { color = Color(0x1565C0 + (stt.toIntOrNull() ?: 0) * 0x2000 + l.s("id").hashCode() % 64); fillRect(0, 0, 160, 90); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(a, "png", it) }.toByteArray()
}

/** Máy tính (loại aword) bật/tắt; bật lại thì trả các câu hỏi đang chờ và báo điện thoại qua kênh (tin doc_to kèm hoi_thoai_id). */
fun MayChuGia.datMayTinh(bat: Boolean) = synchronized(k) {
    d.optJSONArray("may").ds().filter { it.s("loai") == "aword" }.forEach { it.put("truc_tuyen", bat) }
    if (bat) obj("hoi_thoai").let { o -> o.keys().asSequence().toList().map { o.getJSONObject(it) } }.forEach { ht ->
        val a = ds("luot", ht)
        for (i in 0 until a.length()) a.optJSONObject(i)?.optJSONObject("cho")?.let { tl ->
            a.put(i, tl.put("luc", isoNay()))
            guiTin("doc_to", jo("cau" to "Thư ký đã trả lời: ${tl.s("cau_hoi")}", "hoi_thoai_id" to ht.s("id")))
        }
    }
    doi()
}

/** Câu hỏi cho thư ký: trả lời bằng các việc khớp từ khoá (hoặc việc trong phạm vi), kèm gợi ý hành động. */
private fun MayChuGia.hoi(r: YeuCau): TraLoi {
    val cau = r.j.s("cau_hoi").trim()
    if (cau.isBlank()) return loi(400, "thieu_cau_hoi", "Thiếu câu hỏi")
    if (cau.length > 1000) return loi(400, "cau_hoi_qua_dai", "Câu hỏi quá 1000 ký tự")
    val htId = r.j.s("hoi_thoai_id").ifBlank { null }
    if (htId != null && !Regex("^[0-9a-f]{8,64}$").matches(htId)) return loi(400, "hoi_thoai_id_khong_hop_le", "Mã cuộc hỏi không hợp lệ")
    val pv = r.j.optJSONObject("pham_vi")
    val maPv = pv?.s("ma_viec")?.ifBlank { null }
    if (maPv != null && viecTheoMa(maPv) == null) return loi(404, "khong_co_viec", "Không có việc $maPv")
    val ht = obj("hoi_thoai").optJSONObject(htId ?: "") ?: jo("id" to (htId ?: hex(8)), "pham_vi" to pv, "luot" to mang(emptyList()))
    val idYc = r.j.s("id_yeu_cau")
    ht.optJSONArray("luot").ds().firstOrNull { idYc.isNotBlank() && it.s("id_yeu_cau") == idYc }?.let { return ok(copy(it).put("hoi_thoai_id", ht.s("id")).put("trung", true)) }
    val nay = homNay()
    val tat = dsViec(r).map { hien(it) }
    val thuong = cau.lowercase()
    val tu = thuong.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }
    val khop = when {
        maPv != null -> tat.filter { it.s("ma") == maPv }
        "quá hạn" in thuong -> tat.filter { it.s("tt") == "Quá hạn" }
        "hôm nay" in thuong -> tat.filter { han(it) == nay || ngay(it.s("ngay_lam")) == nay }
        else -> tat.filter { v -> val chu = "${v.s("ma")} ${v.s("ten")} ${v.s("ten_doc")}".lowercase(); tu.count { it in chu } >= 2 || v.s("ma").lowercase() in tu }
    }
    val traLoi = if (khop.isEmpty()) "Chưa thấy việc nào khớp «$cau». Đang có ${tat.count { !khep(it.s("tt")) }} việc mở, ${tat.count { it.s("tt") == "Quá hạn" }} việc quá hạn."
        else "Có ${khop.size} việc liên quan:\n" + khop.take(5).joinToString("\n") { v -> "- ${v.s("ma")} ${v.s("ten")}: ${v.s("tt")}" + (han(v)?.let { ", hạn ${ngn(it)}" } ?: "") + (if (v.has("tien_do")) ", ${v.optInt("tien_do")}%" else "") }
    val hd = khop.filter { !khep(it.s("tt")) }.take(2).map { jo("loai" to "xong_viec", "ma_viec" to it.s("ma"), "nhan" to "Đánh dấu xong ${it.s("ma")}") } +
        khop.filter { it.s("tt") == "Quá hạn" }.take(1).map { jo("loai" to "doi_han", "ma_viec" to it.s("ma"), "nhan" to "Dời hạn ${it.s("ma")} sang ${ngn(nay.plusDays(3))}", "du_lieu" to jo("han_moi" to "${nay.plusDays(3)}")) }
    val luot = jo("cau_hoi" to cau, "trang_thai" to "xong", "tra_loi" to traLoi, "luc" to isoNay(), "id_yeu_cau" to idYc.ifBlank { null },
        "trich_dan" to mang(khop.take(5).map { jo("loai" to "viec", "ma" to it.s("ma"), "ten" to it.s("ten")) }), "hanh_dong_goi_y" to mang(hd.take(4)))
    if (d.optJSONArray("may").ds().none { it.s("loai") == "aword" && it.optBoolean("truc_tuyen") }) {
        // Máy tính tắt: lượt chờ giữ sẵn câu trả lời, gửi về khi máy tính bật (datMayTinh).
        ds("luot", ht).put(jo("cau_hoi" to cau, "trang_thai" to "cho", "luc" to isoNay(), "id_yeu_cau" to idYc.ifBlank { null }, "cho" to luot))
        obj("hoi_thoai").put(ht.s("id"), ht); doi()
        return loi(503, "may_tinh_ngoai_tuyen", "Máy tính đang tắt — trả lời sẽ gửi về khi máy tính bật", jo("hoi_thoai_id" to ht.s("id")))
    }
    ds("luot", ht).put(luot); obj("hoi_thoai").put(ht.s("id"), ht); doi()
    return ok(copy(luot).put("hoi_thoai_id", ht.s("id")).put("pham_vi", pv).put("model", moHinhDung())
        .put("de_xuat", mang(hd.map { jo("ma_viec" to it.s("ma_viec"), "loai" to it.s("loai"), "han_moi" to it.optJSONObject("du_lieu")?.s("han_moi"), "ly_do" to it.s("nhan")) })))
}

/** Đọc danh sách việc từ chữ (và tệp chữ đính kèm): mỗi dòng một việc, ngày dd/MM[/yyyy] thành hạn, HH:mm thành giờ. */
private fun MayChuGia.phanTich(j: JSONObject): TraLoi {
    val nay = ngay(j.s("hom_nay")) ?: homNay()
    val tep = j.optJSONObject("tep")?.let {
        try { String(java.util.Base64.getDecoder().decode(it.s("base64")), Charsets.UTF_8) } catch (_: Exception) { return loi(415, "tep_khong_doc_duoc", "Không đọc được tệp ${it.s("ten")}") }
    }.orEmpty()
    val dong = (j.s("van_ban") + "\n" + tep).lines().map { it.trim().trimStart('-', '*', '•', ' ') }.filter { it.length >= 3 }
    if (dong.isEmpty()) return loi(400, "thieu_van_ban", "Không có dòng việc nào")
    return ok(jo("model" to moHinhDung(), "de_xuat" to mang(dong.take(10).mapIndexed { i, s ->
        val m = Regex("""(\d{1,2})/(\d{1,2})(?:/(\d{4}))?""").find(s)
        val h = m?.let { runCatching { java.time.LocalDate.of(it.groupValues[3].toIntOrNull() ?: nay.year, it.groupValues[2].toInt(), it.groupValues[1].toInt()) }.getOrNull() }
            ?: if ("ngày mai" in s.lowercase()) nay.plusDays(1) else null
        val gio = Regex("""\b(\d{1,2})[:h](\d{2})\b""").find(s)?.let { "%02d:%s".format(it.groupValues[1].toInt(), it.groupValues[2]) }
        val ten = s.replace(m?.value ?: "\u0000", "").replace(Regex("""\b\d{1,2}[:h]\d{2}\b"""), "").replace(Regex("\\s+"), " ").trim(' ', ',', '.', '-')
        jo("dong" to i + 1, "ten" to ten.replaceFirstChar { it.uppercase() }, "ten_doc" to ten.lowercase().take(40), "han" to h?.toString(), "gio_han" to gio,
            "loai" to "ca_nhan", "nhom" to "ca_nhan", "viec_con" to mang(emptyList()), "ly_do" to "Dòng ${i + 1}: «$s»")
    })))
}

private fun MayChuGia.taoQuet(r: YeuCau): TraLoi {
    val cd = r.j.s("che_do")
    if (cd !in listOf("moi", "nang_cao", "vb_den", "vb_di")) return loi(400, "che_do_khong_hop_le", "Chế độ quét «$cd» không hợp lệ")
    val ma = r.j.s("ma_viec")
    if (ma.isNotBlank() && viecTheoMa(ma) == null) return loi(404, "khong_co_viec", "Không có việc $ma")
    val id = "${idMoi()}"
    val q = jo("id_quet" to id, "trang_thai" to "cho", "che_do" to cd, "ma_viec" to ma.ifBlank { null }, "phien_ban" to 1, "buoc" to "0/2 Chờ trạm nhận",
        "buoc_so" to 0, "buoc_tong" to 2, "cap_nhat_luc" to isoNay(), "tu" to r.j.s("tu").ifBlank { null }, "den" to r.j.s("den").ifBlank { null })
    obj("quet").put(id, q)
    hoatDong("Quét iOffice ($cd)", "quet", ma.ifBlank { null }); doi()
    return ok(jo("id_quet" to id, "tram_truc_tuyen" to true, "quet" to q))
}

/** Mỗi lần hỏi, lượt quét tiến một bước: cho → dang_quet → xong (kết quả từ văn bản và việc đang giữ). */
private fun MayChuGia.buocQuet(r: YeuCau, q: JSONObject) {
    q.put("phien_ban", q.optInt("phien_ban") + 1).put("cap_nhat_luc", isoNay())
    if (q.s("trang_thai") == "cho") { q.put("trang_thai", "dang_quet").put("buoc", "1/2 Đọc iOffice").put("buoc_so", 1); doi(); return }
    val ma = q.s("ma_viec")
    val vb = d.optJSONArray("vb").ds()
    val viec = dsViec(r).filter { ma.isBlank() || it.s("ma") == ma }
    val gon = { v: JSONObject -> v.optJSONArray("vb_giao").ds().firstOrNull()?.s("so") }
    val kq = when (q.s("che_do")) {
        "vb_den" -> jo("che_do" to "vb_den", "ma_viec" to ma.ifBlank { null }, "vb_den_quet" to vb.size, "giao_lai" to mang(emptyList()),
            // VB giao đã có văn bản đi trả lời (đã phát hành) mà việc còn mở: đã xử lý trên iOffice.
            "da_xu_ly_con_mo" to mang(viec.filter { !khep(it.s("tt")) && gon(it) != null && it.optJSONArray("vb_phat_hanh").ds().isNotEmpty() }
                .map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "vb_giao" to gon(it), "luc_xu_ly" to it.optJSONArray("vb_phat_hanh").ds().last().s("ngay")) }),
            "han_doi" to mang(viec.flatMap { v -> v.optJSONArray("vb_giao").ds().filter { it.s("han").isNotBlank() && it.s("han") != v.s("han") }
                .map { jo("ma" to v.s("ma"), "ten" to v.s("ten"), "vb_giao" to it.s("so"), "han_viec" to v.s("han"), "han_ioffice" to it.s("han")) } }),
            "chua_gan_viec" to mang(if (ma.isNotBlank()) emptyList() else vb.filter { viecCuaVb(it.s("doc_id")) == null }.map {
                jo("so" to it.s("so"), "doc_id" to it.s("doc_id"), "ty" to it.s("ty"), "noi_gui" to it.s("noi_gui"), "ngay_den" to it.s("ngay_den"), "han" to it.s("han")) }))
        "vb_di" -> jo("che_do" to "vb_di", "ma_viec" to ma.ifBlank { null }, "tu" to q.s("tu").ifBlank { null }, "den" to q.s("den").ifBlank { null },
            "vb_di_quet" to viec.sumOf { (it.optJSONArray("vb_phat_hanh")?.length() ?: 0) + (it.optJSONArray("vb_di_goi_y")?.length() ?: 0) },
            "khop" to mang(viec.flatMap { v -> v.optJSONArray("vb_phat_hanh").ds().map { p ->
                jo("ma" to v.s("ma"), "ten" to v.s("ten"), "vb_giao" to gon(v), "vb_di" to p.s("so"), "ngay_vb" to p.s("ngay"), "ty_vb_di" to p.s("ty"), "cach" to "da_xu_ly", "moi" to false) } }),
            "goi_y" to mang(viec.filter { !khep(it.s("tt")) }.flatMap { v -> v.optJSONArray("vb_di_goi_y").ds().map { g ->
                jo("ma" to v.s("ma"), "ten" to v.s("ten"), "vb_giao" to gon(v), "so" to g.s("so"), "ngay_vb" to g.s("ngay_vb"), "ty" to g.s("ty"), "cach" to g.s("cach"), "ly_do" to g.s("ly_do")) } }),
            "chua_khop" to mang(viec.filter { !khep(it.s("tt")) && gon(it) != null && it.optJSONArray("vb_phat_hanh").ds().isEmpty() && it.optJSONArray("vb_di_goi_y").ds().isEmpty() }
                .map { jo("ma" to it.s("ma"), "ten" to it.s("ten"), "vb_giao" to gon(it)) }))
        else -> jo("vb_moi" to vb.count { viecCuaVb(it.s("doc_id")) == null }, "viec_moi" to mang(emptyList()), "vb_da_co" to vb.count { viecCuaVb(it.s("doc_id")) != null },
            "viec_da_xong_bo_qua" to viec.count { it.s("tt") == XONG })
    }
    q.put("trang_thai", "xong").put("buoc", "2/2 Xong").put("buoc_so", 2).put("ket_qua", kq.put("bo_qua_ioffice", false).put("du_lieu_tu", JSONObject()))
    d.put("trang_thai_quet", jo("luc" to isoNay(), "ok" to true, "loi" to "", "dem" to vb.size))
    doi()
}
