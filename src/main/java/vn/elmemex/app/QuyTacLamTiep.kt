package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONObject

/**
 * QuyTacLamTiep — quy tắc thuần (không android.*) của tính năng “Làm tiếp lần lượt”.
 *
 * Đọc hàng đợi làm tiếp của một lệnh, kiểm và dựng thân gửi, đọc phản hồi POST, dựng câu báo và
 * quyết định cách xử lý sau khi gửi.
 */
object QuyTacLamTiep {

    /** Tiền tố ý kiến của lệnh sửa gom các yêu cầu làm tiếp. */
    const val TIEN_TO = "Làm tiếp lần lượt"
    /** Giới hạn số yêu cầu trong hàng đợi của một lệnh. */
    const val TOI_DA = 10
    /** Giới hạn độ dài một yêu cầu. */
    const val Y_KIEN_TOI_DA = 2000
    /** Loại thao tác làm tiếp. */
    const val LOAI_THAO_TAC = "lam_tiep"

    /**
     * Cách ô nhập xử lý yêu cầu gửi thêm: xếp vào hàng đợi, sửa ngay, hoặc không hiện.
     */
    enum class CheDo { XEP_HANG, SUA_NGAY, KHONG }

    /**
     * Phân nhánh ô nhập theo trạng thái lệnh:
     *  - `loi`/`cho_duyet`        → SUA_NGAY.
     *  - `moi`/`sua`/`dang_lam`   → XEP_HANG.
     *  - khác                     → KHONG.
     */
    fun cheDo(tt: String): CheDo = when (tt) {
        "cho_duyet" -> CheDo.SUA_NGAY
        "loi" -> CheDo.SUA_NGAY
        "moi" -> CheDo.XEP_HANG
        "sua" -> CheDo.XEP_HANG
        "dang_lam" -> CheDo.XEP_HANG
        else -> CheDo.KHONG
    }

    /**
     * Only queueing states show the box, so `loi` and `cho_duyet` (SUA_NGAY) return false.
     */
    fun hienO(tt: String): Boolean = cheDo(tt) == CheDo.XEP_HANG

    /**
     * Nhãn người gửi một mục: chuỗi thô, hoặc `ten` của object; thiếu `ten` thì dùng tên kênh theo `loai`.
     */
    private fun boi(x: Any?): String = when (x) {
        is String -> x.trim()
        is JSONObject -> x.chuoi("ten").trim().ifBlank {
            // If `ten` is blank, known channel codes map to display names. Any other `loai` is
            // shown trimmed as-is.
            when (x.chuoi("loai")) {
                "dien_thoai" -> "Điện thoại"
                "aword" -> "AWord"
                "web" -> "Cổng web"
                else -> x.chuoi("loai").trim()
            }
        }
        else -> ""
    }

    /**
     * Đọc hàng đợi làm tiếp: ưu tiên `hang_doi_lam_tiep`, không có thì `lam_tiep`; bỏ các mục rỗng.
     */
    fun docHangDoi(o: JSONObject?): List<MucLamTiep> {
        // A null object, or one with neither array, yields an empty list.
        val arr = o?.optJSONArray("hang_doi_lam_tiep") ?: o?.optJSONArray("lam_tiep") ?: return emptyList()
        val out = ArrayList<MucLamTiep>()
        for (i in 0 until arr.length()) {
            val m = arr.opt(i)
            val item = when (m) {
                is JSONObject -> m.let {
                    // The first non-blank key wins, in this order. An object with none of them is
                    // skipped entirely.
                    val yk = listOf("y_kien", "noi_dung", "yeu_cau")
                        .firstNotNullOfOrNull { key -> it.chuoiHoacNull(key)?.trim()?.takeIf(String::isNotBlank) }
                        ?: return@let null
                    MucLamTiep(
                        yk,
                        it.chuoiHoacNull("luc")?.trim()?.takeIf(String::isNotBlank),
                        boi(it.opt("boi")),
                    )
                }
                is String -> m.trim().takeIf(String::isNotBlank)?.let {
                    // Plain-string entries carry no time and an empty sender.
                    MucLamTiep(it, null, "")
                }
                else -> null
            }
            item?.let(out::add)
        }
        return out
    }

    /**
     * Kiểm ô nhập trước khi gửi; trả câu lỗi, hoặc null nếu hợp lệ.
     * [soDaCo] = số yêu cầu đã có trong hàng đợi.
     */
    fun kiemYKien(s: String, soDaCo: Int = 0): String? {
        // Checks run on trimmed text in this order, so a full queue is reported only once the text
        // itself passes.
        val t = s.trim()
        return when {
            t.isBlank() -> "Nhập hoặc nói yêu cầu cần thư ký làm thêm"
            t.length < 4 -> "Yêu cầu quá ngắn — nói rõ cần làm thêm gì"
            t.length > Y_KIEN_TOI_DA -> "Yêu cầu dài quá $Y_KIEN_TOI_DA ký tự"
            soDaCo >= TOI_DA -> "Hàng đợi đã đủ $TOI_DA yêu cầu — chờ thư ký soạn xong"
            else -> null
        }
    }

    /**
     * Thân gửi một yêu cầu làm tiếp; [idYeuCau] chỉ kèm khi có.
     */
    fun than(yKien: String, idYeuCau: String?): JSONObject {
        // Text beyond Y_KIEN_TOI_DA characters is cut off here rather than rejected.
        return JSONObject().put("y_kien", yKien.trim().take(Y_KIEN_TOI_DA)).also { p ->
            if (!idYeuCau.isNullOrBlank()) p.put("id_yeu_cau", idYeuCau.trim())
        }
    }

    /** Thân yêu cầu bỏ hàng đợi. */
    fun thanHuy(): JSONObject = JSONObject().put("huy_hang_doi", true)

    /**
     * Số yêu cầu làm tiếp thư ký đang làm: lấy `soLamTiep`; không có thì đếm dòng đánh số trong ý kiến
     * của lệnh sửa, hoặc đọc số trong mục nhật ký `lam_tiep` cuối cùng.
     */
    fun soDangLam(l: LenhXuLy): Int? {
        // `soLamTiep` is trusted only while the order is `dang_lam` or `sua`. The fallbacks below
        // apply to `sua` only.
        if (l.soLamTiep > 0 && (l.trangThai == "dang_lam" || l.trangThai == "sua")) {
            return l.soLamTiep
        }
        if (l.trangThai != "sua") return null
        val yk = l.yKien.trim()
        if (yk.startsWith(TIEN_TO, ignoreCase = true)) {
            val mucRe = Regex("""^\s*\d{1,2}[.)]\s+\S""")
            // Counts lines numbered like "1. …" or "2) …". "Làm tiếp lần lượt:\n1. A\n2) B" gives
            // 2. Text with the prefix but no numbered lines still reports 1.
            return yk.lines().count { mucRe.containsMatchIn(it) }.coerceAtLeast(1)
        }
        val cuoi = l.nhatKy.lastOrNull() ?: return null
        if (cuoi.hanhDong != "lam_tiep") return null
        // Takes the first one- or two-digit number before "yêu cầu", e.g. "… 3 yêu cầu" gives 3.
        // With no number it still reports 1.
        return Regex("""(\d{1,2})\s*yêu cầu""").find(cuoi.viec)?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    }

    fun nhan(l: LenhXuLy): String? = soDangLam(l)?.let { "Đang làm tiếp $it yêu cầu" }

    fun huongDan(l: LenhXuLy): String? = soDangLam(l)?.let {
        "Thư ký đang làm tiếp $it yêu cầu bạn gửi thêm, trên dự thảo vừa soạn — xong mới báo chờ duyệt."
    }

    /**
     * Một dòng hàng đợi: số thứ tự, yêu cầu và giờ gửi rút gọn nếu có.
     */
    fun dong(stt: Int, m: MucLamTiep, homNay: LocalDate): String {
        val gio = QuyTacLenh.gioNgan(m.luc, homNay)?.let { " · $it" } ?: ""
        return "$stt. ${m.yKien}$gio"
    }

    /** Phản hồi POST làm tiếp. */
    data class PhanHoi(
        val lenh: LenhXuLy?,
        val viTri: Int?,        // chỉ nhận số dương
        val lamNgay: Boolean,
        val trung: Boolean,
        val soBo: Int?,         // số yêu cầu đã bỏ khỏi hàng đợi (0 = hàng đợi đã trống)
        val vaoHangDoi: Boolean,// có vào hàng đợi làm tiếp không
        val thongDiep: String,
    )

    fun laVaoHangDoi(o: JSONObject?) = o?.optBoolean("vao_hang_doi", false) ?: false

    /**
     * A zero or negative `vi_tri` becomes null, so the reply falls back to the generic message. A
     * negative `so_bo` is clamped to 0.
     */
    fun docPhanHoi(o: JSONObject?): PhanHoi = PhanHoi(
        lenh = QuyTacLenh.docMot(o?.optJSONObject("lenh")),
        viTri = o?.soNguyenHoacNull("vi_tri")?.takeIf { it > 0 },
        lamNgay = o?.optBoolean("lam_ngay", false) ?: false,
        trung = o?.optBoolean("trung", false) ?: false,
        soBo = o?.soNguyenHoacNull("so_bo")?.coerceAtLeast(0),
        vaoHangDoi = o?.optBoolean("vao_hang_doi", false) ?: false,
        thongDiep = o?.chuoi("thong_diep")?.trim().orEmpty(),
    )

    /**
     * Câu báo sau khi gửi yêu cầu làm tiếp hoặc bỏ hàng đợi.
     */
    fun cauBao(p: PhanHoi): String = when {
        // A cancel reply is detected by `so_bo` alone, so it wins over any other flags. 0 means
        // nothing was left to remove.
        p.soBo != null -> if (p.soBo == 0) "Hàng đợi đã trống" else "Đã bỏ ${p.soBo} yêu cầu trong hàng đợi"
        p.trung -> "Yêu cầu này đã có trong hàng đợi"
        p.lamNgay -> "Thư ký đã soạn xong — đang sửa ngay theo yêu cầu"
        p.viTri != null -> "Đã xếp hàng (thứ ${p.viTri}) — thư ký làm tiếp sau khi soạn xong"
        else -> "Đã gửi thêm yêu cầu cho thư ký"
    }

    /**
     * Câu báo khi yêu cầu vừa vào hàng đợi làm tiếp của lệnh.
     */
    fun cauVaoHangDoi(p: PhanHoi): String {
        val maLenh = p.lenh?.id?.let { " #$it" } ?: ""
        // `lam_ngay` is checked before `trung`. Without a lenh id, the "#id" suffix is omitted.
        return if (p.lamNgay) {
            "Việc đã có dự thảo của lệnh$maLenh — thư ký sửa ngay theo yêu cầu mới"
        } else if (p.trung) {
            "Yêu cầu đã có trong hàng đợi làm tiếp của lệnh$maLenh"
        } else {
            "Đã chèn vào hàng đợi làm tiếp của lệnh$maLenh${p.viTri?.let { " (thứ $it)" }.orEmpty()}"
        }
    }

    /**
     * Cách xử lý sau khi gửi, theo mã HTTP, cờ `ok` trong JSON và mã lỗi.
     */
    fun sauGui(ma: Int, httpOk: Boolean, okJson: Boolean?, loi: String): SauGui = when {
        // Order matters. A 2xx reply without an `ok` flag (null) counts as done, and only an
        // explicit `ok: false` turns a 2xx into a refusal below.
        httpOk && okJson != false -> SauGui.XONG
        ma == 401 || ma == 402 || ma == 403 -> SauGui.CHO
        ma == 429 && loi == "hang_doi_day" -> SauGui.TU_CHOI
        // 408 and any 429 other than `hang_doi_day` drop through to THU_LAI. For example, 429 with
        // `loi = "khac"` is retried, not refused.
        ma in 400..499 && ma != 408 && ma != 429 -> SauGui.TU_CHOI
        httpOk && okJson == false -> SauGui.TU_CHOI
        else -> SauGui.THU_LAI
    }

    enum class SauGui { XONG, CHO, TU_CHOI, THU_LAI }

    /**
     * Câu lỗi cho người dùng theo mã HTTP và mã lỗi; null khi không có câu phù hợp.
     */
    fun moTaLoi(ma: Int, loi: String, thongDiep: String, chuaHoTro: Boolean): String? =
        if (chuaHoTro) {
            "Máy chủ chưa hỗ trợ gửi thêm yêu cầu khi đang soạn (cần cập nhật máy chủ)"
        } else if (loi == "hang_doi_day") {
            "Hàng đợi làm tiếp đã đủ $TOI_DA yêu cầu — chờ thư ký soạn xong rồi gửi tiếp"
        } else if (loi == "khong_co_lenh" || ma == 404) {
            "Không còn lệnh này trên máy chủ"
        } else if (loi == "sai_trang_thai") {
            "Lệnh đã duyệt, đang trình hoặc đã hủy — không nhận thêm yêu cầu (kéo xuống để tải lại)"
        } else if (loi == "y_kien_qua_dai") {
            "Yêu cầu dài quá $Y_KIEN_TOI_DA ký tự"
        } else if (loi == "thieu_y_kien") {
            "Chưa có nội dung yêu cầu"
        } else if (ma == 409) {
            // For 409 the server's own message is preferred when present.
            thongDiep.ifBlank { "Lệnh đã đổi trạng thái — kéo xuống để tải lại" }
        } else if (ma in 400..499 && thongDiep.isNotBlank()) {
            thongDiep
        } else {
            // 5xx and unrecognised codes give no message, so the caller decides what to show.
            null
        }
}
