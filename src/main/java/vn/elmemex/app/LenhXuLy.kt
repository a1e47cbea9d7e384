/*
 * Holds one text-processing command as plain data and builds it from a loosely shaped JSON object.
 * `tuJson` accepts several alternative key names per field, falls back to a nested `ket_qua`
 * object for files and summary, and normalises raw values through private helpers. File entries,
 * submission info and the continuation queue are handed to `TepLenh`, `ThongTinTrinh` and
 * `QuyTacLamTiep`. The display properties are recomputed on every access from the parsed fields.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một lệnh xử lý văn bản -- chỉ là dữ liệu.
 */
data class LenhXuLy(
    val id: String,
    val maViec: String?,
    val docId: String?,
    val soVb: String,
    val tenViec: String,
    val yeuCau: String,
    val loaiKetQua: String,
    val trangThai: String,
    val tomTat: String,
    val yKien: String,
    val loi: String,
    val tep: List<TepLenh>,
    val luc: String?,
    val capNhat: String?,
    val lan: Int?,
    /** Nhật ký tờ lệnh. */
    val nhatKy: List<NhatKyLenh>,
    /** Ghi chú riêng của tờ lệnh. */
    val ghiChu: String = "",
    /** Thông tin lượt trình. */
    val trinh: ThongTinTrinh? = null,
    /** Mô hình (`model` hoặc `mo_hinh`). */
    val model: String = "",
    val hangDoi: List<MucLamTiep> = emptyList(),
    val soLamTiep: Int = 0,
) {
    /** Nhãn hiển thị -- ưu tiên làm tiếp, rồi trạng thái tờ lệnh. */
    val nhan: String get() = QuyTacLamTiep.nhan(this) ?: QuyTacLenh.nhan(trangThai)

    /**
     * Colour depends only on `trangThai`, whereas `nhan` first consults the continuation rule, so
     * label and colour can come from different rules.
     */
    val mau: QuyTacLenh.Mau get() = QuyTacLenh.mau(trangThai)

    /** Mốc hiển thị -- ưu tiên cập nhật mới nhất, rơi về mốc tạo. */
    val lucHien: String? get() = capNhat ?: luc

    /**
     * The helpers return "" rather than null for absent values; `tuJson` turns blanks into null
     * only where a field is nullable.
     */
    companion object {
        /**
         * Numeric ids are truncated through Long, so 42.0 becomes "42"; JSON null, a missing key
         * or any other type gives "", which callers treat as no id.
         */
        private fun chuoiId(o: JSONObject, k: String): String = when (val v = if (o.isNull(k)) null else o.opt(k)) {
            is Number -> v.toLong().toString()
            is String -> v.trim()
            else -> ""
        }

        /**
         * Keys are tried in order, and the first one for which `chuoiHoacNull` is non-null wins
         * even if it trims to blank; later keys are then not consulted.
         */
        private fun chuoiDau(o: JSONObject, vararg k: String): String = k.firstNotNullOfOrNull { chuoiHoacNull(o, it) }?.trim().orEmpty()

        /** `tom_tat` có thể là chuỗi, mảng các ý (bullet) hoặc object có tên trường khác. */
        private fun tomTat(x: Any?): String = when (x) {
            is String -> x.trim()
            is JSONObject -> chuoiDau(x, "noi_dung", "tom_tat", "van_ban", "tom_tat_ngan")
            is JSONArray ->
                (0 until x.length()).mapNotNull { (x.opt(it) as? String)?.trim()?.takeIf { s -> s.isNotBlank() } }
                    .joinToString("\n") { "• $it" }
            else -> ""
        }

        /** `ai` có thể là chuỗi hoặc object {loai, ten}. */
        private fun ai(x: Any?): String = when (x) {
            is String -> x.trim()
            is JSONObject -> chuoi(x, "ten").trim().ifBlank {
                // When `ten` is blank, known `loai` codes map to a readable label, e.g. "tram"
                // gives "Trạm máy tính"; unknown codes are shown as they are.
                when (chuoi(x, "loai")) {
                    "dien_thoai" -> "Điện thoại"
                    "web" -> "Cổng web"
                    "tram" -> "Trạm máy tính"
                    "aword" -> "AWord"
                    "may_chu" -> "Máy chủ"
                    else -> chuoi(x, "loai")
                }
            }
            else -> ""
        }

        /** `hanh_dong` là mã máy; nhật ký hiển thị diễn đạt tiếng Việt. */
        private fun hanhDong(s: String): String = when (s) {
            "tao" -> "Ra lệnh"
            "nhan" -> "Máy tính nhận làm"
            "duyet" -> "Duyệt"
            "trinh" -> "Trình iOffice"
            "trinh_ket_qua" -> "Đã trình iOffice"
            "qua_han" -> "Quá hạn, dừng"
            "da_trinh" -> "Đã trình iOffice"
            "trinh_nhan" -> "Máy tính nhận trình"
            "ket_qua" -> "Có dự thảo"
            "loi_trinh" -> "Trình chưa xong"
            "trinh_loi" -> "Trình chưa xong"
            "loi" -> "Lỗi"
            "huy" -> "Hủy"
            "sua" -> "Yêu cầu sửa"
            "lam_tiep" -> "Làm tiếp"
            "xep_hang_lam_tiep" -> "Gửi thêm yêu cầu (xếp hàng)"
            "huy_hang_doi" -> "Bỏ hàng đợi"
            else -> s.replace('_', ' ')
        }

        /**
         * Returns null for null input or when neither `id` nor `lenh_id` yields a non-blank id, so
         * malformed entries can be skipped.
         */
        fun tuJson(o: JSONObject?): LenhXuLy? {
            if (o == null) return null
            val id = chuoiId(o, "id").ifBlank { chuoiId(o, "lenh_id") }
            if (id.isBlank()) return null
            val kq = o.optJSONObject("ket_qua")
            val tepArr = o.optJSONArray("tep") ?: kq?.optJSONArray("tep")
            val nhatKyArr = o.optJSONArray("nhat_ky")
            // A top-level `tom_tat` wins unless it is missing or JSON null; only then is
            // `ket_qua.tom_tat` used, and likewise the top-level `tep` array is preferred over the
            // nested one.
            val tom = if (o.has("tom_tat") && !o.isNull("tom_tat")) o.opt("tom_tat") else kq?.takeIf { !it.isNull("tom_tat") }?.opt("tom_tat")
            // Each file gets its array index, entries that `TepLenh.tuJson` rejects are dropped,
            // and the stable sort keeps array order among equal `stt`.
            val dsTep = (0 until (tepArr?.length() ?: 0)).mapNotNull { TepLenh.tuJson(tepArr!!.opt(it), it) }.sortedBy { it.stt }

            // `lan` falls back to `phien_ban`, and a negative `so_lam_tiep` is clamped to 0.
            return LenhXuLy(
                id = id,
                maViec = chuoiHoacNull(o, "ma_viec")?.trim(),
                docId = chuoiId(o, "doc_id").takeIf { it.isNotBlank() },
                soVb = chuoiDau(o, "so_vb", "so"),
                tenViec = chuoiDau(o, "ten_viec", "ten"),
                yeuCau = chuoi(o, "yeu_cau").trim(),
                loaiKetQua = chuoi(o, "loai_ket_qua").trim(),
                trangThai = chuoi(o, "trang_thai").trim(),
                tomTat = tomTat(tom),
                yKien = chuoiDau(o, "y_kien_sua", "y_kien"),
                loi = chuoiDau(o, "loi", "thong_diep_loi"),
                tep = dsTep,
                luc = chuoiDau(o, "luc", "tao_luc", "luc_tao").takeIf { it.isNotBlank() },
                capNhat = chuoiDau(o, "cap_nhat", "cap_nhat_luc", "luc_cap_nhat").takeIf { it.isNotBlank() },
                lan = soNguyenHoacNull(o, "lan") ?: soNguyenHoacNull(o, "phien_ban"),
                nhatKy =
                    (0 until (nhatKyArr?.length() ?: 0)).mapNotNull { i ->
                        val x = nhatKyArr!!.optJSONObject(i) ?: return@mapNotNull null
                        // Without free text, the entry is built from the translated `hanh_dong`
                        // and `ghi_chu` joined by ": ", e.g. "sua" plus "thêm số liệu" gives "Yêu
                        // cầu sửa: thêm số liệu"; unknown codes just lose their underscores.
                        val viec = chuoiDau(x, "viec", "noi_dung", "thao_tac").ifBlank { listOf(hanhDong(chuoi(x, "hanh_dong").trim()), chuoi(x, "ghi_chu").trim()).filter { it.isNotBlank() }.joinToString(": ") }
                        // The actor comes from `ai`, else `nguoi`, else null, which `ai()` turns
                        // into ""; non-object items are skipped, and entries with both text and
                        // actor blank are filtered out next.
                        NhatKyLenh(chuoi(x, "luc").trim(), ai(if (x.isNull("ai")) (if (x.isNull("nguoi")) null else x.opt("nguoi")) else x.opt("ai")), viec, chuoi(x, "hanh_dong").trim())
                    }.filter { it.viec.isNotBlank() || it.ai.isNotBlank() },
                ghiChu = chuoi(o, "ghi_chu").trim(),
                trinh = ThongTinTrinh.tuLenh(o, dsTep),
                model = chuoiDau(o, "model", "mo_hinh"),
                hangDoi = QuyTacLamTiep.docHangDoi(o),
                soLamTiep = (soNguyenHoacNull(o, "so_lam_tiep") ?: 0).coerceAtLeast(0),
            )
        }
    }
}
