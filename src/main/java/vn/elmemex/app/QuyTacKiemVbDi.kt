/*
 * Parses a JSON result of an outgoing-document check into KetQuaVbDi, builds the per-step progress
 * list and the progress line for a check run, filters and formats suggested matches, and applies a
 * button action to a Viec. docKetQua uses laKetQuaVbDi as its gate, then the private readers so,
 * vbGiao and ds to fill the matched, suggested and unmatched lists. cuaViec can then narrow a
 * result to one job. dungBuoc turns a raw step number, possibly counted against a different total,
 * into one state per step, and dongTienDo reads that list to pick a single line of text. locGoiY
 * and apThaoTac compare document numbers through chuanSo, so numbers that differ only in spacing
 * or letter case count as equal.
 */
package vn.elmemex.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

object QuyTacKiemVbDi {
    /**
     * laKetQuaVbDi accepts an object whose che_do equals this value, even when none of the list
     * keys are present.
     */
    const val CHE_DO = "vb_di"
    /**
     * locGoiY applies this cap after all filtering, so earlier suggestions take precedence.
     */
    const val TOI_DA_GOI_Y = 3
    /**
     * apThaoTac handles these two action kinds; any other kind returns the Viec unchanged.
     */
    const val LOAI_GAN = "gan_vb_di"
    const val LOAI_BAC = "bac_goi_y_vb_di"

    /**
     * cachChu maps these four codes to display text; any other code is shown with underscores
     * turned into spaces.
     */
    const val CACH_CAN_CU = "can_cu"
    const val CACH_PHUC_DAP = "phuc_dap"
    const val CACH_TRICH_YEU = "trich_yeu"
    /** VB giao đã kết thúc trên iOffice. */
    const val CACH_DA_XU_LY = "da_xu_ly"

    const val CHUA_HO_TRO = "Máy chủ chưa hỗ trợ kiểm tra VB đi — cập nhật máy chủ"
    /**
     * dongTienDo returns this only when tramTrucTuyen is explicitly false; null falls through to
     * the default waiting line.
     */
    const val MAY_TAT = "Máy tính đang tắt — sẽ chạy khi máy mở"

    /** Tên các bước của một lượt kiểm VB đi. */
    val TEN_BUOC: List<String> = listOf(
        "Đăng nhập iOffice", "VB đến đã xử lý", "VB đi đã phát hành",
        "Dự thảo VB đi (phúc đáp)", "Tải tệp VB đi", "Đọc căn cứ, khớp việc",
        "Dựng sổ, gửi lên máy chủ"
    )

    /**
     * This is the display format used by ngayVn; input dates are read in ISO yyyy-MM-dd form by
     * LocalDate.parse.
     */
    private val NGAY_VN: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /**
     * Reads a count. Numbers, including truncated doubles, and numeric strings are clamped to zero
     * or above, and an array yields its length. JSON null, a missing key or any other type gives
     * 0. For example "-3" gives 0 and a two-item array gives 2.
     */
    private fun JSONObject.so(k: String): Int = when (val v = if (isNull(k)) null else opt(k)) {
        is Number -> v.toInt().coerceAtLeast(0); is String -> v.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        is JSONArray -> v.length(); else -> 0
    }

    /**
     * Unlike so, this keeps negative values and returns null instead of 0 for missing or
     * non-numeric values.
     */
    private fun JSONObject.soHoacNull(k: String): Int? = when (val v = if (isNull(k)) null else opt(k)) {
        is Number -> v.toInt(); is String -> v.trim().toIntOrNull(); else -> null
    }

    /**
     * A string is trimmed and an object contributes its "so" member. An array is flattened
     * recursively, with blank entries dropped and duplicates removed in first-seen order, then
     * joined by ", ". For example ["12/UB", {"so":"12/UB"}, " "] gives "12/UB".
     */
    fun chuVbGiao(x: Any?): String = when (x) {
        is String -> x.trim()
        is JSONObject -> x.chuoi("so").trim()
        is JSONArray -> (0 until x.length()).map { chuVbGiao(x.opt(it)) }.filter { it.isNotBlank() }
            .distinct().joinToString(", ")
        else -> ""
    }

    /**
     * JSON null is turned into Kotlin null first, so it reaches the else branch and yields an
     * empty string.
     */
    private fun JSONObject.vbGiao(): String = chuVbGiao(if (isNull("vb_giao")) null else opt("vb_giao"))

    /** Đổi từng phần tử đối tượng của mảng, bỏ phần tử không đổi được, lấy tối đa 50. */
    private fun <T> JSONArray?.ds(doi: (JSONObject) -> T?): List<T> {
        val out = ArrayList<T>()
        // Non-object elements and items for which doi returns null are skipped. The !! cannot fail
        // because the loop runs zero times when the receiver is null.
        for (i in 0 until (this?.length() ?: 0)) out += this!!.optJSONObject(i)?.let(doi) ?: continue
        // The cap is applied after conversion, so it keeps the first 50 usable items rather than
        // the first 50 raw elements.
        return out.take(50)
    }

    /** Đối tượng JSON có phải kết quả kiểm VB đi không. */
    fun laKetQuaVbDi(o: JSONObject?): Boolean =
        o != null && (o.chuoi("che_do") == CHE_DO || o.has("khop") || o.has("goi_y")
            || o.has("chua_khop") || o.has("vb_di_quet"))

    fun docKetQua(o: JSONObject?): KetQuaVbDi? {
        // The null check inside laKetQuaVbDi is what makes the o!! below hold.
        if (!laKetQuaVbDi(o)) return null
        return KetQuaVbDi(
            maViec = o!!.chuoiHoacNull("ma_viec")?.trim(),
            vbDiQuet = o.so("vb_di_quet"),
            vbDiTai = o.so("vb_di_tai"),
            vbDiDoc = o.so("vb_di_doc"),
            khop = o.optJSONArray("khop").ds {
                // An item with a blank "ma" is dropped through return@ds null, which ds then
                // skips.
                val ma = it.chuoi("ma").trim().ifBlank { return@ds null }
                KhopVbDi(ma, it.chuoi("ten").trim(), it.vbGiao(), it.chuoi("vb_di").trim(),
                    it.chuoiHoacNull("ngay_vb")?.trim(), it.chuoi("ty_vb_di").trim(),
                    it.chuoi("cach").trim(), it.optBoolean("moi", false))
            },
            goiY = o.optJSONArray("goi_y").ds {
                val ma = it.chuoi("ma").trim().ifBlank { return@ds null }
                // A suggestion is also dropped when GoiYVbDi.tuJson returns null for it.
                GoiYKiem(ma, it.chuoi("ten").trim(), it.vbGiao(),
                    GoiYVbDi.tuJson(it) ?: return@ds null)
            },
            chuaKhop = o.optJSONArray("chua_khop").ds {
                val ma = it.chuoi("ma").trim().ifBlank { return@ds null }
                ChuaKhopVbDi(ma, it.chuoi("ten").trim(), it.vbGiao())
            },
            tu = o.chuoiHoacNull("tu")?.trim(), den = o.chuoiHoacNull("den")?.trim(),
            canhBao = o.chuoi("canh_bao").trim(),
            loi = o.chuoi("loi").trim(), maLoi = o.chuoi("ma_loi").trim(),
            boQuaIoffice = o.optBoolean("bo_qua_ioffice", false),
            duLieuTu = DieuPhoiQuet.docDuLieuTu(o)
        )
    }

    /** Lọc kết quả về đúng một công việc. */
    fun cuaViec(k: KetQuaVbDi, ma: String?): KetQuaVbDi = if (ma.isNullOrBlank()) k else k.copy(
        khop = k.khop.filter { it.ma == ma }, goiY = k.goiY.filter { it.ma == ma },
        chuaKhop = k.chuaKhop.filter { it.ma == ma }
    )

    fun soTuChu(buoc: String?): Int? {
        // Takes the leading number of a step text of the form "n/m", with one or two digits on
        // each side and optional spaces around the slash. "3 / 7 Tải tệp" gives 3, while null or
        // text that does not start with this pattern gives null.
        return Regex("""^(\d{1,2})\s*/\s*\d{1,2}""").find(buoc?.trim() ?: return null)?.groupValues?.get(1)?.toIntOrNull()
    }

    fun dungBuoc(
        trangThai: String? = null, buocSo: Int? = null, buocTong: Int? = null, phanSo: Int? = null, phanTong: Int? = null,
        buocChu: String? = null, tenBuoc: List<String> = TEN_BUOC
    ): List<BuocKiem> {
        val tong = tenBuoc.size
        // When dongChoLuot finds a waiting line in buocChu, the step is forced to 0 even if buocSo
        // is given. Otherwise buocSo takes priority over the text.
        val raw = when {
            DieuPhoiQuet.dongChoLuot(buocChu) != null -> 0
            buocSo == null -> soTuChu(buocChu)
            else -> buocSo
        }
        val hien = when {
            raw == null -> null
            // A step counted against a different total is rescaled to this list's size with
            // ceiling division and kept within 1..tong. With tong 7 and step 2 of 4, (2*7+3)/4
            // gives 4. A step on the same scale is only clamped to 0..tong.
            buocTong != null && buocTong > 0 && buocTong != tong ->
                if (raw <= 0) 0 else ((raw * tong + buocTong - 1) / buocTong).coerceIn(1, tong)
            else -> raw.coerceIn(0, tong)
        }
        return tenBuoc.mapIndexed { i, t ->
            val st = i + 1
            val tt = when (trangThai) {
                "xong" -> TramTT.XONG
                "loi" -> when {
                    // On "loi", a missing or zero step counts as step 1. With hien 3, steps 1–2
                    // are XONG, step 3 is LOI and the rest are CHO.
                    st < (hien?.takeIf { it != 0 } ?: 1) -> TramTT.XONG
                    st == (hien?.takeIf { it != 0 } ?: 1) -> TramTT.LOI
                    else -> TramTT.CHO
                }
                "dang_quet" -> when {
                    // With no known step, every step stays CHO. Any status other than the three
                    // handled here, including null, shows every step as CHO.
                    hien == null || hien == 0 -> TramTT.CHO
                    st < hien -> TramTT.XONG
                    st == hien -> TramTT.DANG
                    else -> TramTT.CHO
                }
                else -> TramTT.CHO
            }
            // Part counts are kept only on the DANG step, and only when phanTong is positive and
            // phanSo is present.
            val coPhan = tt == TramTT.DANG && phanTong != null && phanTong > 0 && phanSo != null
            BuocKiem(st, t, tt, if (coPhan) phanSo?.coerceIn(0, 9999) else null,
                if (coPhan) phanTong?.coerceIn(1, 9999) else null)
        }
    }

    /**
     * Dòng tiến độ đang hiện trên thẻ công việc.
     */
    fun dongTienDo(
        buoc: List<BuocKiem>, trangThai: String?, tramTrucTuyen: Boolean?,
        ten: String = "VB đi", buocChu: String? = null
    ): String {
        val dang = buoc.firstOrNull { it.tt == TramTT.DANG }
        val bd = DieuPhoiQuet.dongDungDuLieuTuBuoc(buocChu)
        val cho = DieuPhoiQuet.dongChoLuot(buocChu)
        // "xong" and "loi" give fixed lines without looking at any step data. Otherwise the
        // precedence is: a waiting line (only for "dang_quet" or "cho"), then the DANG step with
        // either the dongDungDuLieuTuBuoc text or its name plus part text, then a generic scanning
        // line, then MAY_TAT, then the default line.
        return when (trangThai) {
            "xong" -> "Kiểm tra $ten xong"
            "loi" -> "Kiểm tra $ten chưa xong"
            else -> when {
                cho != null && (trangThai == "dang_quet" || trangThai == "cho") -> cho
                dang != null && bd != null ->
                    "Đang kiểm tra $ten… bước ${dang.stt}/${buoc.size} · $bd"
                dang != null -> "Đang kiểm tra $ten… bước ${dang.stt}/${buoc.size} ${dang.ten}" +
                    if (dang.coPhan) " ${dang.chuPhan}" else ""
                trangThai == "dang_quet" -> "Đang kiểm tra $ten…" +
                    if (bd == null) "" else " $bd"
                tramTrucTuyen == false -> MAY_TAT
                else -> "Chờ máy tính nhận lệnh kiểm tra…"
            }
        }
    }

    /**
     * Every whitespace character is removed and letters are upper-cased, so "12 /ub" and "12/UB"
     * compare equal.
     */
    fun chuanSo(s: String): String = s.filterNot(Char::isWhitespace).uppercase()

    /**
     * Bỏ gợi ý có số đã phát hành, đã bác hoặc trùng nhau; giữ tối đa một gợi ý "đã xử lý" không số;
     * lấy tối đa 3.
     */
    fun locGoiY(
        ds: List<GoiYVbDi>,
        daPhatHanh: List<String>,
        daBac: Collection<String> = emptyList()
    ): List<GoiYVbDi> {
        // Blank numbers are removed here so they can never block a suggestion.
        val tru = (daPhatHanh + daBac).map(::chuanSo).filter(String::isNotEmpty).toSet()
        val thay = HashSet<String>(); var choXem = false
        return ds.filter {
            // A processed suggestion without a number skips the number checks. choXem flips on the
            // first such suggestion, so only that one is kept.
            if (it.laDaXuLy && it.so.isBlank()) return@filter !choXem.also { choXem = true }
            val k = chuanSo(it.so).takeIf(String::isNotEmpty) ?: return@filter false
            // thay.add returns false for a repeated number, so only the first of several
            // duplicates survives.
            k !in tru && thay.add(k)
        }.take(TOI_DA_GOI_Y)
    }

    /**
     * The key joins the job code with the normalized number; "A1" and "12 /ub" give "A1|12/UB".
     */
    fun khoaGoiY(ma: String, so: String): String = "$ma|${chuanSo(so)}"

    fun cachChu(cach: String): String = when (cach) {
        CACH_CAN_CU -> "căn cứ đầu văn bản"
        CACH_PHUC_DAP -> "dấu phúc đáp"
        CACH_TRICH_YEU -> "trích yếu gần giống"
        CACH_DA_XU_LY -> "văn bản giao đã kết thúc trên iOffice"
        else -> cach.replace('_', ' ')
    }

    private fun ngayVn(s: String?): String? = try {
        // Only the first 10 characters are parsed, so a value with a time part after the date
        // still reads. Null, blank or unparseable input yields null instead of throwing.
        s?.takeIf(String::isNotBlank)?.trim()?.take(10)?.let { LocalDate.parse(it).format(NGAY_VN) }
    } catch (e: Exception) {
        null
    }

    /** "<VB giao> ← <VB đi> ngày dd/MM/yyyy". */
    fun dongKhop(k: KhopVbDi): String {
        // Blank sides are skipped so no dangling arrow appears. The date suffix is added only when
        // ngayVb parses.
        val lien = listOf(k.vbGiao, k.vbDi).filter { it.isNotBlank() }.joinToString(" ← ")
        val ngay = ngayVn(k.ngayVb)?.let { " ngày $it" }.orEmpty()
        return lien + ngay
    }

    fun dongGoiY(g: GoiYVbDi): String =
        if (g.so.isBlank()) "VB giao đã kết thúc trên iOffice, chưa thấy VB đi"
        else "VB đi ${g.so}${ngayVn(g.ngayVb)?.let { " ngày $it" }.orEmpty()}"

    fun lyDo(g: GoiYVbDi): String = g.lyDo.ifBlank {
        if (g.laDaXuLy) "Có thể đã xử lý mà không cần văn bản đi"
        else "Trích yếu gần giống — anh xác nhận giúp"
    }

    /** Dòng "chưa thấy VB đi": kèm số VB đi đã đọc và từ ngày nào. */
    fun dongChuaThay(vbGiao: String, k: KetQuaVbDi): String {
        // The read count is preferred over the scanned count. When both counts are 0 and the start
        // date does not parse, the parenthesised detail is left out entirely.
        val quet = (if (k.vbDiDoc > 0) k.vbDiDoc else k.vbDiQuet).takeIf { it > 0 }
            ?.let { "đã đọc $it VB đi" }
        val tu = ngayVn(k.tu)?.let { "từ $it" }
        val chiTiet = listOfNotNull(quet, tu).joinToString(" ")
        return "Chưa thấy văn bản đi trả lời ${vbGiao.ifBlank { "văn bản giao" }}" +
            (if (chiTiet.isNotBlank()) " ($chiTiet)" else "")
    }

    /** Dòng số liệu: đã quét, tải, đọc bao nhiêu VB đi. */
    fun dongSoLieu(k: KetQuaVbDi): String = listOfNotNull(
        "Đã quét ${k.vbDiQuet} VB đi",
        k.vbDiTai.takeIf { it > 0 }?.let { "tải $it" },
        k.vbDiDoc.takeIf { it > 0 }?.let { "đọc $it" }
    ).joinToString(" · ")

    /** Dòng tóm tắt: đã khớp bao nhiêu, cần xác nhận bao nhiêu, chưa thấy VB đi bao nhiêu. */
    fun tomTat(k: KetQuaVbDi): String = when {
        // When trong is set, the text depends only on whether maViec is present. Otherwise each
        // non-empty list contributes its count, and empty lists are omitted.
        k.trong -> if (k.maViec != null) "Chưa thấy văn bản đi trả lời" else "Không có việc nào cần khớp"
        else -> listOfNotNull(
            k.khop.takeIf { it.isNotEmpty() }?.let { "${it.size} việc đã khớp → Xong" },
            k.goiY.takeIf { it.isNotEmpty() }?.let { "${it.size} cần anh xác nhận" },
            k.chuaKhop.takeIf { it.isNotEmpty() }?.let { "${it.size} chưa thấy VB đi" }
        ).joinToString(" · ")
    }

    /**
     * Áp một thao tác của nút lên trạng thái cục bộ.
     *  - [LOAI_GAN]: gắn số VB đi, bỏ gợi ý trùng số; nếu việc được tự xong thì chuyển việc và các việc con sang Xong.
     *  - [LOAI_BAC]: bỏ gợi ý khỏi danh sách.
     */
    fun apThaoTac(v: Viec, loai: String, so: String?): Viec {
        val soVbDi = so?.trim().orEmpty()
        // A blank number leaves the Viec unchanged, whichever action was requested.
        if (soVbDi.isBlank()) return v
        val soChuan = chuanSo(soVbDi)
        // Both actions remove every suggestion whose normalized number matches the given one.
        val bo = v.vbDiGoiY.filterNot { chuanSo(it.so) == soChuan }
        return when (loai) {
            LOAI_GAN -> {
                // A new issued entry is added only when no existing entry normalizes to the same
                // number, so attaching the same number twice does not duplicate it.
                val ds = if (v.vbPhatHanh.any { chuanSo(it.so) == soChuan }) v.vbPhatHanh
                else v.vbPhatHanh + VbPhatHanh(soVbDi, null, "")
                // When khongTuXong is set or the job is "Hủy", only the two lists change.
                // Otherwise the job becomes Xong with progress 100, and every child job becomes
                // Xong as well.
                if (v.khongTuXong || v.tt == "Hủy") v.copy(vbPhatHanh = ds, vbDiGoiY = bo)
                else v.copy(tt = "Xong", tienDo = 100,
                    vbPhatHanh = ds, vbDiGoiY = bo,
                    viecCon = v.viecCon.map { it.copy(tt = "Xong") })
            }
            // Rejecting only removes the matching suggestions; the issued list and the status stay
            // as they are.
            LOAI_BAC -> v.copy(vbDiGoiY = bo)
            else -> v
        }
    }
}
