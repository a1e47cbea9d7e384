package vn.elmemex.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * QUY TẮC KIỂM VĂN BẢN ĐẾN (iOffice / XLC).
 *
 * Đọc kết quả đối soát VB đến do máy chủ gửi về, dựng các dòng hiển thị và tạo thao tác
 * (thêm việc mới / báo xong việc) đưa vào hàng chờ. Dùng chung phần bước và tiến độ với [QuyTacKiemVbDi].
 */

// =========================================================================================
// LUẬT THUẦN
// =========================================================================================

object QuyTacKiemVbDen {

    const val CHE_DO = "vb_den"
    const val NGUON = "iOffice (XLC)"
    /** Nhãn của bộ kiểm VB đến. */
    const val TEN = "VB đến"
    const val CHUA_HO_TRO = "Máy chủ chưa hỗ trợ kiểm VB đến — cập nhật máy chủ"

    /** Tên 6 bước kiểm VB đến. */
    val TEN_BUOC = listOf(
        "Đăng nhập iOffice",
        "VB đến XLC chờ xử lý",
        "VB đến đã xử lý",
        "Nhật ký xử lý (giao lại, chỉ đạo)",
        "Đối soát việc",
        "Dựng sổ, gửi lên máy chủ"
    )

    // ─── Đọc JSON khoan dung ───

    /** Số nguyên từ số hoặc chuỗi; mảng → độ dài. Âm→0; lạ→0. */
    private fun so(o: JSONObject, k: String): Int {
        // A JSON null is treated like an absent key, so it falls through to 0.
        val v = if (o.isNull(k)) null else o.opt(k)
        // A fractional number such as 12.7 truncates to 12, but the string "12.7" fails
        // toIntOrNull and becomes 0.
        return when (v) { is Number -> v.toInt().coerceAtLeast(0); is String -> v.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0; is JSONArray -> v.length(); else -> 0 }
    }

    /** Duyệt mảng → list T qua mapper. Bỏ null; tối đa 50 phần tử. */
    private inline fun <T : Any> ds(a: JSONArray?, doi: (JSONObject) -> T?): List<T> {
        val r = ArrayList<T>()
        // Every element is mapped before the 50-item cap is applied, so mapper side effects such
        // as duplicate tracking see the whole array. Non-object elements and mapper nulls are
        // skipped. The `!!` cannot fail because the loop runs zero times when the array is null.
        for (i in 0 until (a?.length() ?: 0)) { val o = a!!.optJSONObject(i) ?: continue; r.add(doi(o) ?: continue) }
        return r.take(50)
    }

    /** Chuỗi cột VB GIAO, chuẩn hoá qua [QuyTacKiemVbDi.chuVbGiao]. */
    private fun vbGiao(o: JSONObject): String = QuyTacKiemVbDi.chuVbGiao(if (o.isNull("vb_giao")) null else o.opt("vb_giao"))

    /** Chuỗi TUỲ CHỌN: null/rỗng → null (khoá vắng = không có). */
    private fun tuy(o: JSONObject, k: String): String? = chuoiHoacNull(o, k)?.trim()?.takeIf(String::isNotBlank)

    /** Là kết quả VB đến khi che_do = 'vb_den', hoặc che_do rỗng mà có một trong các mảng kết quả / vb_den_quet. */
    fun laKetQua(o: JSONObject?): Boolean {
        if (o == null) return false
        val cd = chuoi(o, "che_do").trim()
        if (cd == CHE_DO) return true
        // An explicit che_do other than CHE_DO is rejected even when the result arrays are
        // present. Only a blank che_do falls back to sniffing the keys.
        return if (cd.isEmpty()) CAC_MANG.any { o.has(it) } || o.has("vb_den_quet") else false
    }
    private val CAC_MANG = listOf("da_xu_ly_con_mo", "giao_lai", "han_doi", "chua_gan_viec")

    /** Đọc bảng máy chủ → KetQuaVbDen. Không phải kết quả VB đến → null. Bỏ dòng thiếu mã/số và số VB trùng; mỗi mảng tối đa 50. */
    fun docKetQua(o: JSONObject?): KetQuaVbDen? {
        // Null input and non-VB-đến payloads both give null, so a caller cannot tell them apart
        // here.
        if (o == null || !laKetQua(o)) return null

        fun doiXong(x: JSONObject): DaXuLyConMo? {
            val ma = chuoi(x, "ma").trim(); if (ma.isBlank()) return null
            return DaXuLyConMo(ma, chuoi(x, "ten").trim(), vbGiao(x), tuy(x, "luc_xu_ly"))
        }
        fun doiDoi(x: JSONObject): GiaoLaiVbDen? {
            val ma = chuoi(x, "ma").trim(); if (ma.isBlank()) return null
            return GiaoLaiVbDen(ma, chuoi(x, "ten").trim(), vbGiao(x), chuoi(x, "xlc_moi").trim(), chuoi(x, "luc").trim())
        }
        fun doiHan(x: JSONObject): HanDoiVbDen? {
            val ma = chuoi(x, "ma").trim(); if (ma.isBlank()) return null
            return HanDoiVbDen(ma, chuoi(x, "ten").trim(), vbGiao(x), tuy(x, "han_viec"), tuy(x, "han_ioffice"))
        }
        // Số VB đã gặp (đã chuẩn hoá) để bỏ dòng trùng
        val daThay = HashSet<String>()
        fun doiChuaGan(x: JSONObject): VbChuaGanViec? {
            val so = chuoi(x, "so").trim(); if (so.isBlank()) return null
            // The first row wins for each normalized number. Later rows that normalize to the same
            // value are dropped. This is the same normalization [khoaTao] uses, so one number
            // gives one key.
            if (!daThay.add(QuyTacKiemVbDi.chuanSo(so))) return null
            return VbChuaGanViec(so, QuyTacKenh.idChuoi(x, "doc_id"), chuoi(x, "ty").trim(),
                chuoi(x, "noi_gui").trim(), tuy(x, "ngay_den"), tuy(x, "han"))
        }

        return KetQuaVbDen(
            chuoiHoacNull(o, "ma_viec")?.trim()?.takeIf(String::isNotBlank),
            so(o, "vb_den_quet"),
            ds(o.optJSONArray("da_xu_ly_con_mo"), ::doiXong),
            ds(o.optJSONArray("giao_lai"), ::doiDoi),
            ds(o.optJSONArray("han_doi"), ::doiHan),
            ds(o.optJSONArray("chua_gan_viec"), ::doiChuaGan),
            o.optBoolean("bo_qua_ioffice", false),
            DieuPhoiQuet.docDuLieuTu(o),
            chuoi(o, "canh_bao").trim(),
            chuoi(o, "loi").trim(),
            chuoi(o, "ma_loi").trim()
        )
    }

    /** Lọc kết quả về riêng việc [ma]; bỏ VB chưa gắn việc. [ma] rỗng → giữ nguyên. */
    fun cuaViec(k: KetQuaVbDen, ma: String?): KetQuaVbDen {
        // A null or blank id returns the input unchanged, including chuaGanViec. Only a real id
        // clears that list.
        val m = ma?.takeIf { it.isNotBlank() } ?: return k
        fun <T> gap(ds: List<T>, mapper: (T) -> String) = ds.filter { mapper(it) == m }
        return k.copy(
            daXuLyConMo = gap(k.daXuLyConMo) { it.ma },
            giaoLai = gap(k.giaoLai) { it.ma },
            hanDoi = gap(k.hanDoi) { it.ma },
            chuaGanViec = emptyList()
        )
    }

    /** Dựng danh sách bước kiểm; dùng chung [QuyTacKiemVbDi.dungBuoc] với [TEN_BUOC]. */
    fun dungBuoc(trangThai: String? = null, buocSo: Int? = null, buocTong: Int? = null, phanSo: Int? = null, phanTong: Int? = null, buocChu: String? = null): List<BuocKiem> =
        QuyTacKiemVbDi.dungBuoc(trangThai, buocSo, buocTong, phanSo, phanTong, buocChu, TEN_BUOC)

    /** Dòng tiến độ; dùng chung [QuyTacKiemVbDi.dongTienDo] với nhãn [TEN]. */
    fun dongTienDo(buoc: List<BuocKiem>, trangThai: String?, tramTrucTuyen: Boolean?, buocChu: String? = null): String =
        QuyTacKiemVbDi.dongTienDo(buoc, trangThai, tramTrucTuyen, TEN, buocChu)

    // ─── Render + tóm tắt ───

    private val NGAY_VN = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** Render ngày YYYY-MM-DD|ISO → dd/MM/yyyy; rỗng/lạ → null. */
    fun ngayVn(s: String?): String? { if (s.isNullOrBlank()) return null
        // Only the first 10 characters are parsed, so an ISO timestamp renders as its date part
        // alone. Any parse failure yields null rather than throwing.
        return try { LocalDate.parse(s.trim().take(10)).format(NGAY_VN) } catch (e: Exception) { null } }

    /** Dòng SỐ LIỆU trên. */
    fun dongSoLieu(k: KetQuaVbDen): String =
        if (k.vbDenQuet > 0) "Đã quét ${k.vbDenQuet} VB đến" else "Đã đối soát VB đến"

    /** Dòng ĐÃ XỬ LÝ CÒN MỞ. */
    fun dongDaXuLy(x: DaXuLyConMo): String {
        val parts = listOfNotNull(
            x.vbGiao.takeIf(String::isNotBlank)?.let { "VB giao $it" },
            x.lucXuLy?.let { luc -> "đã xử lý " + (ngayVn(luc)?.let { ngay -> if (luc.trim().length <= 10) ngay else null } ?: luc) }
        )
        // This fallback applies when there is neither a VB giao string nor a processing time.
        return parts.joinToString(" · ").ifBlank { "Văn bản giao đã xử lý trên iOffice" }
    }

    /** Dòng GIAO LẠI (XLC đổi sang người khác). */
    fun dongGiaoLai(g: GiaoLaiVbDen): String {
        val nguoi = g.xlcMoi.ifBlank { "người khác" }
        // This uses the same rule as the processed line: a date-only value is reformatted, and
        // anything longer is shown raw.
        val luc = if (g.luc.isNotBlank()) " · ${ngayVn(g.luc)?.takeIf { g.luc.length <= 10 } ?: g.luc}" else ""
        return "XLC mới: $nguoi$luc — đã đổi anh sang Phối hợp"
    }

    /** Dòng ĐỔI HẠN (hạn việc <> hạn iOffice). */
    fun dongHanDoi(h: HanDoiVbDen): String {
        val hv = ngayVn(h.hanViec) ?: "chưa có"
        // A missing or unparseable iOffice deadline is worded as removed, not unknown.
        val io = ngayVn(h.hanIoffice) ?: "đã bỏ"
        return "Hạn việc $hv → hạn iOffice $io"
    }

    /** Dòng VB CHƯA GẮN VIỆC. */
    fun dongChuaGan(v: VbChuaGanViec): String =
        listOfNotNull(
            v.noiGui.ifBlank { null },
            ngayVn(v.ngayDen)?.let { "đến $it" },
            ngayVn(v.han)?.let { "hạn $it" }
        ).joinToString(" · ")

    /** Gọn dòng KẾT QUẢ — đếm section có DÒNG. Rỗng → "Không có gì cần xử lý thêm" / "Không thấy thay đổi trên iOffice". */
    fun tomTat(k: KetQuaVbDen): String {
        // The empty message depends on whether the result was narrowed to one task id.
        if (k.trong) return if (k.maViec != null) "Không thấy thay đổi trên iOffice" else "Không có gì cần xử lý thêm"
        return listOfNotNull(
            k.daXuLyConMo.takeIf { it.isNotEmpty() }?.let { "${it.size} việc đã xử lý trên iOffice" },
            k.giaoLai.takeIf { it.isNotEmpty() }?.let { "${it.size} giao lại" },
            k.hanDoi.takeIf { it.isNotEmpty() }?.let { "${it.size} đổi hạn" },
            k.chuaGanViec.takeIf { it.isNotEmpty() }?.let { "${it.size} VB chưa gắn việc" }
        ).joinToString(" · ")
    }

    // ─── Khoá duy nhất ───

    /** ĐÃ XỬ LÝ CÒN MỞ — khoá theo mã việc. */
    fun khoaXong(ma: String): String = "xong|$ma"
    /** CHƯA GẮN VIỆC — khoá theo số VB đến đã chuẩn hoá. */
    fun khoaTao(so: String): String = "tao|${QuyTacKiemVbDi.chuanSo(so)}"

    /** Tên MẶC ĐỊNH cho việc TẠO MỚI: trích yếu gọn khoảng trắng, hoặc "Xử lý văn bản <số>"; tối đa 200 ký tự. */
    fun tenMacDinh(v: VbChuaGanViec): String =
        v.ty.replace(Regex("\\s+"), " ").trim().ifBlank { "Xử lý văn bản ${v.so}" }.take(200)

    /** JSON việc mới: tên, VB giao, nguồn và hạn (nếu hợp lệ). */
    fun viecMoi(v: VbChuaGanViec, ten: String): JSONObject {
        val o = JSONObject()
            .put("ten", ten.replace(Regex("\\s+"), " ").trim().ifBlank { tenMacDinh(v) }.take(200))
            .put("vb_giao", JSONArray().put(v.so))
            .put("nguon", NGUON)
        // han is cut to its date part before validation. The key is omitted when there is no date
        // or when chuanHan rejects it.
        DeXuatViec.chuanHan(v.han?.take(10))?.let { o.put("han", it) }
        return o
    }

    /** Thao tác thêm việc mới vào hàng chờ. */
    fun thaoTacTaoViec(v: VbChuaGanViec, ten: String): ThaoTac =
        ThaoTac(UUID.randomUUID().toString(), "_moi", "them_viec", null, null, null,
            TgVN.isoBayGio(), viecMoi(v, ten).toString())

    /** Thao tác báo xong việc [ma]. */
    fun thaoTacXong(ma: String): ThaoTac = ThaoTac.moi(ma, "xong_viec")
}
