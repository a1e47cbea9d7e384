package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quy tắc thuần cho Thư ký rà soát / hỏi / nhớ: đọc khối `ra_soat`, `thu_ky_hoi`, `thu_ky_nho`
 * của /api/hom-nay và /api/bo-nho; dựng chữ cho thẻ; đổi câu trả lời thành thao tác.
 */
object QuyTacThuKy {

    /** Giữ dấu "đã trả lời" tối đa 7 ngày, 300 dòng mới nhất. */
    private const val GIU_DA_TRA_LOI_MS = 7 * 24 * 3_600_000L
    private const val TOI_DA_DA_TRA_LOI = 300
    /** Độ dài tối đa một điều ghi nhớ. */
    const val GHI_NHO_TOI_DA = 500
    /** Số ngày dời hạn mặc định khi thư ký không gợi ý hạn. */
    private const val DOI_HAN_MAC_DINH = 7L

    // ============ Đọc JSON ============

    private fun dsChuoi(a: JSONArray?): List<String> =
        (0 until (a?.length() ?: 0)).mapNotNull { i ->
            a?.opt(i)?.takeIf { it is String }?.let { (it as String).trim() }?.takeIf { it.isNotBlank() }
        }

    private fun dsDoiTuong(a: JSONArray?): List<JSONObject> =
        (0 until (a?.length() ?: 0)).mapNotNull { i -> a?.optJSONObject(i) }

    /** Chuỗi của khoá; giá trị là đối tượng/mảng JSON thì lấy nguyên văn JSON. */
    private fun chuoiHoacJson(o: JSONObject, k: String): String? = when (val v = if (o.isNull(k)) null else o.opt(k)) {
        null -> null
        is JSONObject, is JSONArray -> v.toString()
        else -> v.toString().trim().ifBlank { null }
    }

    /** Khối `ra_soat` của /api/hom-nay; thiếu → null. */
    fun docRaSoat(o: JSONObject?): RaSoat? {
        if (o == null) return null
        val t = o.optJSONObject("tong") ?: JSONObject()
        return RaSoat(
            ngay = o.chuoi("ngay"),
            luc = o.chuoiHoacNull("luc"),
            tong = TongRaSoat(
                mo = t.optInt("mo", 0),
                quaHan = t.optInt("qua_han", 0),
                denHan = t.optInt("den_han", 0),
                canXacNhan = t.optInt("can_xac_nhan", 0),
                khongHan = t.optInt("khong_han", 0),
                trungVb = t.optInt("trung_vb", 0),
                donTuan = t.optInt("don_tuan", 0),
                kyCu = t.optInt("ky_cu", 0),
                vbChoXep = t.optInt("vb_cho_xep", 0),
            ),
            cau = dsChuoi(o.optJSONArray("cau")),
            chuY = dsDoiTuong(o.optJSONArray("chu_y")).mapNotNull { c ->
                val ma = c.chuoi("ma").trim()
                if (ma.isBlank()) null
                else ChuYRaSoat(ma, c.chuoi("ten").trim(), c.chuoi("ly_do").trim(), c.chuoiHoacNull("han"))
            },
            ngayNang = dsDoiTuong(o.optJSONArray("ngay_nang")).mapNotNull { n ->
                TgVN.ngay(n.chuoiHoacNull("ngay"))?.let { NgayNang(it, n.optInt("so", 0)) }
            },
        )
    }

    /** Mảng `thu_ky_hoi`: bỏ câu thiếu id, chữ hoặc lựa chọn. */
    fun docCauHoi(a: JSONArray?): List<CauHoiThuKy> = dsDoiTuong(a).mapNotNull { o ->
        val id = o.chuoi("id").trim()
        val cau = o.chuoi("cau").trim()
        val luaChon = dsDoiTuong(o.optJSONArray("lua_chon")).mapNotNull { l ->
            val ma = l.chuoi("ma").trim()
            if (ma.isBlank()) null else LuaChonHoi(
                ma = ma,
                nhan = l.chuoi("nhan").trim().ifBlank { ma },
                hanGoiY = l.chuoiHoacNull("han_goi_y"),
                maGiu = l.chuoiHoacNull("ma_giu"),
                viecGoiY = chuoiHoacJson(l, "viec_goi_y"),
                thuMuc = l.chuoiHoacNull("thu_muc"),
                yeuCau = l.chuoiHoacNull("yeu_cau"),
                hop = chuoiHoacJson(l, "hop"),
            )
        }
        if (id.isBlank() || cau.isBlank() || luaChon.isEmpty()) null
        else CauHoiThuKy(id, o.chuoi("ma").trim(), o.chuoi("loai").trim(), cau, luaChon, o.chuoiHoacNull("thu_muc"))
    }

    /** Khối `thu_ky_nho` (bản gọn của bộ nhớ) của /api/hom-nay; thiếu → null. */
    fun docThuKyNho(o: JSONObject?): ThuKyNhoGon? {
        if (o == null) return null
        return ThuKyNhoGon(
            tomTat = o.chuoi("tom_tat").trim(),
            soGhiNho = o.optInt("so_ghi_nho", 0),
            soQuyTac = o.optInt("so_quy_tac", 0),
            capNhat = o.chuoiHoacNull("cap_nhat"),
        )
    }

    /**
     * Bộ nhớ thư ký — nhận cả phản hồi /api/bo-nho đầy đủ lẫn khối `bo_nho` bên trong (bản
     * KhoThuKy.sauKhiGhi cất). Không có khối nào → null.
     */
    fun docBoNho(o: JSONObject?): BoNhoThuKy? {
        val b = o?.optJSONObject("bo_nho") ?: o ?: return null
        if (!b.has("ghi_nho") && !b.has("quy_tac") && !b.has("tom_tat")) return null
        val a = b.optJSONArray("ghi_nho")
        val ghiNho = (0 until (a?.length() ?: 0)).mapNotNull { i ->
            when (val g = a?.opt(i)) {
                is String -> g.trim().takeIf { it.isNotBlank() }?.let { GhiNho(it, "", null, false) }
                is JSONObject -> g.chuoi("noi_dung").trim().takeIf { it.isNotBlank() }?.let {
                    GhiNho(it, g.chuoi("nguon").trim(), g.chuoiHoacNull("luc"), g.optBoolean("cho_may_tinh", false))
                }
                else -> null
            }
        }
        val quyTac = dsDoiTuong(b.optJSONArray("quy_tac")).map { q ->
            QuyTacXepVb(
                dauHieu = dsChuoi(q.optJSONArray("dau_hieu")),
                kieu = q.chuoi("kieu").trim(),
                nhom = q.chuoi("nhom").trim(),
                loai = q.chuoi("loai").trim(),
                vaiTro = q.chuoi("vai_tro").trim(),
                lan = q.optInt("lan", 0),
                luc = q.chuoiHoacNull("luc"),
                vbMau = q.chuoi("vb_mau").trim(),
                tyMau = q.chuoi("ty_mau").trim(),
            )
        }
        return BoNhoThuKy(ghiNho, quyTac, b.chuoi("tom_tat").trim(), b.chuoiHoacNull("cap_nhat"))
    }

    /** (loại, nội dung) của thao tác bo_nho — đọc `lenh` do ThaoTac.boNho ghi; hỏng → null. */
    fun docThanBoNho(t: ThaoTac): Pair<String, String>? = try {
        val o = JSONObject(t.lenh ?: return null)
        o.chuoi("loai").trim().takeIf { it.isNotBlank() }?.let { it to o.chuoi("noi_dung") }
    } catch (_: Exception) { null }

    /** Thân POST /api/bo-nho. */
    fun thanBoNho(loai: String, noiDung: String, id: String, hoiId: String?): JSONObject {
        val o = JSONObject()
            .put("loai", loai)
            .put("noi_dung", noiDung.trim().take(GHI_NHO_TOI_DA))
            .put("id_thao_tac", id)
        if (!hoiId.isNullOrBlank()) o.put("hoi_id", hoiId.take(120))
        return o
    }

    // ============ Thẻ rà soát ============

    /** Câu tóm tắt của thẻ rà soát: các câu thư ký viết; không có thì đếm việc còn mở. */
    fun dongTomTat(r: RaSoat): String {
        val cau = r.cau.joinToString(" ")
        if (cau.isNotBlank()) return cau
        return if (r.tong.mo > 0) "Còn ${r.tong.mo} việc đang mở." else ""
    }

    /** Các chip đếm của thẻ: (khoá, nhãn, số). */
    fun chipRaSoat(t: TongRaSoat): List<Triple<String, String, Int>> = listOf(
        Triple("qua_han", "Quá hạn", t.quaHan),
        Triple("den_han", "Đến hạn", t.denHan),
        Triple("can_xac_nhan", "Cần xác nhận", t.canXacNhan),
    )

    /** Cảnh báo ngày dồn việc từ hôm nay trở đi, sớm trước. */
    fun canhBaoNgayNang(ds: List<NgayNang>, homNay: LocalDate): List<String> =
        ds.filter { !it.ngay.isBefore(homNay) && it.so > 0 }
            .sortedBy { it.ngay }
            .map { n ->
                val ngay = if (n.ngay == homNay) "Hôm nay" else TgVN.thuNgay(n.ngay)
                "$ngay dồn ${n.so} việc đến hạn"
            }

    /** Lý do cần chú ý gấp (quá hạn, hạn hôm nay, khẩn) — tô màu trễ. */
    fun laLyDoGap(lyDo: String): Boolean {
        val l = lyDo.lowercase()
        return listOf("quá hạn", "hôm nay", "khẩn", "hỏa tốc", "hoả tốc").any { l.contains(it) }
    }

    // ============ Câu hỏi thư ký ============

    fun laKhan(q: CauHoiThuKy): Boolean = q.loai == "khan"

    fun nhanLoai(loai: String): String = when (loai) {
        "qua_han" -> "Quá hạn"
        "den_han" -> "Đến hạn"
        "can_xac_nhan" -> "Cần xác nhận"
        "khong_han" -> "Không hạn"
        "trung_vb" -> "Trùng VB"
        "don_tuan" -> "Đơn tuần"
        "ky_cu" -> "Kỳ cũ"
        "vb_cho_xep" -> "VB chờ xếp"
        "khan" -> "Khẩn"
        else -> "Thư ký hỏi"
    }

    /** Mô tả trợ năng của một nút trả lời. */
    fun moTaLuaChon(q: CauHoiThuKy, lc: LuaChonHoi): String {
        val han = if (lc.ma == "doi_han") TgVN.ngay(lc.hanGoiY)?.let { ", gợi ý ${TgVN.thuNgay(it)}" }.orEmpty() else ""
        return "${lc.nhan}$han. Trả lời: ${q.cau}"
    }

    /** Bỏ câu đã trả lời ([bo]) và câu đang có thao tác trả lời chờ gửi trong [hang]. */
    fun locCauHoi(ds: List<CauHoiThuKy>, bo: Set<String>, hang: List<ThaoTac>): List<CauHoiThuKy> {
        val dangCho = hang.mapNotNull { it.hoiId }.toSet()
        return ds.filter { it.id !in bo && it.id.take(120) !in dangCho }
    }

    /** Ngày điền sẵn cho "dời hạn": hạn thư ký gợi ý (không trước hôm nay), không có thì một tuần sau. */
    fun hanDienSan(lc: LuaChonHoi, homNay: LocalDate): LocalDate =
        TgVN.ngay(lc.hanGoiY)?.takeIf { !it.isBefore(homNay) } ?: homNay.plusDays(DOI_HAN_MAC_DINH)

    /**
     * Câu trả lời → thao tác cần xếp (xem ThaoTac.traLoiHoi). null khi thiếu dữ liệu (vd dời hạn
     * mà chưa chọn ngày).
     */
    fun thaoTacTraLoi(q: CauHoiThuKy, lc: LuaChonHoi, han: LocalDate?): TraLoiCauHoi? = when (lc.ma) {
        "xong" -> TraLoiCauHoi("xong_viec")
        "doi_han" -> han?.let { TraLoiCauHoi("doi_han", hanMoi = it.toString()) }
        "dang_lam" -> TraLoiCauHoi("cap_nhat_tien_do", tt = "Đang làm")
        "huy" -> TraLoiCauHoi("huy_viec")
        "gop" -> lc.maGiu?.let { TraLoiCauHoi("gop_viec", noiDung = it) }
        "them_viec" -> lc.viecGoiY?.let { TraLoiCauHoi("them_viec", viec = it) }
        "tao_hop" -> lc.hop?.let { TraLoiCauHoi("tao_hop", noiDung = it) }
        "soan" -> TraLoiCauHoi("ra_lenh", noiDung = (lc.yeuCau ?: q.cau).trim())
        "khong_lien_quan" -> (lc.thuMuc ?: q.thuMuc)?.takeIf { it.isNotBlank() }
            ?.let { TraLoiCauHoi("bo_qua_thu_muc", noiDung = it, boNho = true) }
            ?: TraLoiCauHoi("bo_qua_hoi", noiDung = q.id, boNho = true)
        // Để sau và mọi lựa chọn khác: thư ký nhớ để không hỏi lại câu này.
        else -> TraLoiCauHoi("bo_qua_hoi", noiDung = q.id, boNho = true)
    }

    /** Trả lời là lệnh cho máy tính soạn (gửi ngay, không có nhịp hoàn tác). */
    fun laLenhMayTinh(tl: TraLoiCauHoi): Boolean = tl.loai == "ra_lenh"

    /** Câu báo sau khi trả lời. */
    fun cauBao(q: CauHoiThuKy, lc: LuaChonHoi, tl: TraLoiCauHoi): String {
        val viec = if (q.ma.isNotBlank()) " · ${q.ma}" else ""
        return when {
            tl.loai == "ra_lenh" -> "Đã giao máy tính soạn$viec — theo dõi ở thẻ Thư ký"
            tl.loai == "doi_han" -> "Dời hạn sang ${TgVN.ngay(tl.hanMoi)?.let(TgVN::ngayNgan) ?: tl.hanMoi.orEmpty()}$viec"
            tl.boNho -> "Thư ký sẽ không hỏi lại$viec"
            else -> "${lc.nhan}$viec"
        }
    }

    // ============ Ghi nhớ ============

    private val TIEN_TO_NHO = Regex("^\\s*(nhớ|nho)\\s*[:：]", RegexOption.IGNORE_CASE)

    /** Phần sau "Nhớ:" (có thể rỗng); không bắt đầu bằng "Nhớ:" → null. */
    fun tachGhiNho(chu: String): String? {
        val m = TIEN_TO_NHO.find(chu) ?: return null
        return chu.substring(m.range.last + 1).trim()
    }

    /** Lỗi của điều ghi nhớ, null = hợp lệ. */
    fun kiemGhiNho(ghi: String): String? = when {
        ghi.isBlank() -> "Chưa có điều cần nhớ"
        ghi.length > GHI_NHO_TOI_DA -> "Điều cần nhớ dài quá (tối đa $GHI_NHO_TOI_DA ký tự)"
        else -> null
    }

    /** Dọn dấu "đã trả lời": bỏ dòng quá cũ, giữ các dòng mới nhất. */
    fun donDaTraLoi(m: Map<String, Long>, now: Long): Map<String, Long> =
        m.entries.filter { now - it.value < GIU_DA_TRA_LOI_MS }
            .sortedByDescending { it.value }
            .take(TOI_DA_DA_TRA_LOI)
            .associate { it.key to it.value }
}
