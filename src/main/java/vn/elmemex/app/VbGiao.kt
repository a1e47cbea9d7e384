package vn.elmemex.app

import java.time.LocalDate

import org.json.JSONObject

/**
 * Văn bản được giao cho người đăng nhập.
 *
 * `ngayDen`/`han` giữ nguyên chuỗi ngày thô đọc từ JSON.
 */
data class VbGiao(
    val so: String,
    val ngayDen: String?,
    val han: String?,
    val noiGui: String,
    val ty: String,
    val khan: String,
    val docId: String? = null,
    /** Ngày của văn bản gốc, có thể null. */
    val ngayVb: String? = null,
    /** Văn bản đã có bản tóm tắt hay chưa. */
    val coTomTat: Boolean = false,
    /** Số tệp đính kèm; 0 khi không rõ. */
    val soTep: Int = 0,
    /** Tên cơ quan gửi dạng gọn; rỗng nếu chưa có. */
    val noiGuiGon: String = ""
) {
    /** Tên cơ quan: ưu tiên [noiGuiGon], rỗng thì dùng [noiGui]. */
    val coQuan: String
        get() = noiGuiGon.ifBlank { noiGui }

    /**
     * Dòng phụ ghép số hiệu, ngày văn bản rút gọn và cơ quan, bỏ các phần trống.
     */
    fun dongPhu(homNay: LocalDate): String =
        listOfNotNull(
            so.trim().takeIf { it.isNotBlank() },
            QuyTacGiaoDien.ngayVbNgan(ngayVb, homNay),
            coQuan.trim().takeIf { it.isNotBlank() }
        ).joinToString(" · ")

    companion object {
        // Builds one item from JSON. A Boolean `khan` becomes "Khẩn" for true and "" for false, so
        // the field is always a string. A null or negative `so_tep` becomes 0 (for example, -3
        // gives 0), so soTep is never below 0.
        fun tuJson(o: JSONObject): VbGiao = VbGiao(
            so = o.chuoi("so"),
            ngayDen = o.chuoiHoacNull("ngay_den"),
            han = o.chuoiHoacNull("han"),
            noiGui = o.chuoi("noi_gui"),
            ty = o.chuoi("ty"),
            // `khan` có thể là Boolean hoặc chuỗi
            khan = if (o.opt("khan") is Boolean) { if (o.optBoolean("khan")) "Khẩn" else "" } else o.chuoi("khan"),
            docId = o.chuoiHoacNull("doc_id"),
            ngayVb = o.chuoiHoacNull("ngay_vb"),
            coTomTat = o.optBoolean("co_tom_tat", false),
            // null hoặc âm thì về 0
            soTep = (if (o.isNull("so_tep")) 0 else o.optInt("so_tep", 0)).coerceAtLeast(0),
            noiGuiGon = o.chuoi("noi_gui_gon")
        )
    }
}
