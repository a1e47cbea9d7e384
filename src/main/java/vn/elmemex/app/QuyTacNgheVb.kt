package vn.elmemex.app

import java.util.Locale

/**
 * Cách máy ĐỌC một văn bản — thuần hàm, KHÔNG phụ thuộc Android, KHÔNG gọi mạng.
 *
 * Câu giọng nói máy ĐỌC đi qua [DocChuan] ở đây. [DocChuan] chuẩn hoá CHỮ; đây là
 * QUYẾT ĐỊNH — tên tệp nào đoạn nào phải bỏ, câu đọc ghép từ những phần nào.
 */
object QuyTacNgheVb {

    /**
     * Tên gọn ĐỌC TO: "VBDEN_00123_Quyet_dinh_ve_xay_dung.pdf" →
     *  - bỏ tiền tố "VBDEN_"/"VBDI_" cùng cụm mã đứng sau nó;
     *  - nếu vẫn dài → rút giữa, giữ phần đầu, 6 ký tự cuối và đuôi tệp.
     */
    fun tenGon(ten: String, toiDa: Int = 44): String {
        var t = ten.trim()
        // The two-underscore check makes sure a code group follows the prefix. substringAfter
        // returns the whole string when the delimiter is missing.
        if ((t.startsWith("VBDEN_") || t.startsWith("VBDI_")) && t.count { it == '_' } >= 2) {
            t = t.substringAfter('_').substringAfter('_')
        }
        // If the name was only prefix and code, such as "VBDEN_00123_", fall back to the full
        // trimmed name.
        if (t.isBlank()) t = ten.trim()
        if (t.length <= toiDa) return t

        val duoi = t.substringAfterLast('.', "")
        // A suffix is treated as an extension only if it is 1 to 5 characters long. Otherwise the
        // whole name is shortened as the stem.
        val coDuoi = if (duoi.length in 1..5) ".$duoi" else ""
        val goc = t.removeSuffix(coDuoi)
        // The minus one reserves room for the ellipsis, and the floor of 8 keeps at least 2 head
        // characters. With toiDa 44 and ".pdf", conLai is 39 and dau is 33, so the result is at most
        // 33 + 1 + 6 + 4 = 44 characters.
        val conLai = maxOf(toiDa - coDuoi.length - 1, 8)
        // Rút giữa: giữ phần đầu và 6 ký tự cuối của phần gốc.
        val dau = conLai - 6
        return goc.take(dau).trimEnd() + "…" + goc.takeLast(6) + coDuoi
    }

    /** Loại đã rút gọn để NGHE (mime dài "application/vnd…" không ai nghe hiểu). */
    fun loaiNgan(ten: String, loai: String): String {
        val ext = ten.substringAfterLast('.', "").lowercase()
        val l = loai.lowercase()
        return when {
            // The first match wins, so the order of these checks decides the result.
            ext == "pdf" || "pdf" in l -> "PDF"
            ext in setOf("doc", "docx", "odt") || "word" in l -> "Word"
            ext in setOf("xls", "xlsx", "ods") || "sheet" in l || "excel" in l -> "Excel"
            ext in setOf("ppt", "pptx") || "presentation" in l -> "PowerPoint"
            ext in setOf("jpg", "jpeg", "png", "gif", "webp") || l.startsWith("image/") -> "Ảnh"
            ext in setOf("zip", "rar", "7z", "gz", "tar") || "zip" in l || "rar" in l -> "Nén"
            else -> "Tệp"
        }
    }

    /** Dung lượng mềm: 312 KB · 1,3 MB. Rỗng KHI KHÔNG BIẾT (kích thước <= 0). */
    fun dungLuong(b: Long): String = when {
        b <= 0L -> ""
        b < 1024L -> "$b B"
        // Adding 512 rounds half up: 1536 B becomes 2 KB.
        b < 1024L * 1024L -> "${(b + 512) / 1024L} KB"
        else -> String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0)).replace('.', ',')
    }

    /**
     * Dòng phụ của một ô tệp: "PDF · 312 KB · Google Drive".
     * Phần nào KHÔNG có thì KHÔNG xuất hiện — không bao giờ hiện "0 B" hay loại rỗng.
     */
    fun dongPhuTep(t: TepVb): String = listOf(
        loaiNgan(t.ten, t.loai),
        dungLuong(t.kichThuoc),
        if (t.laDrive) "Google Drive" else "",
    ).filter { it.isNotBlank() }.joinToString(" · ")

    /** Đổi ngoặc thành phẩy rồi chuẩn hoá qua [DocChuan]. */
    fun lamSach(s: String): String = DocChuan.chuan(DocChuan.ngoacThanhPhay(s))

    /** Bỏ khoảng trắng và dấu câu cuối ("…" cũng bỏ, để không chồng dấu chấm lên). */
    private fun boCuoi(s: String): String = s.trim().trimEnd(' ', '.', ';', ',', ':', '…')

    private fun ngayDoc(iso: String?): String {
        // Only exact YYYY-MM-DD input is accepted; anything else gives "" so callers can fall
        // back. toInt drops leading zeros, so "03" is read as 3.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(iso?.trim().orEmpty()) ?: return ""
        return "ngày ${m.groupValues[3].toInt()} tháng ${m.groupValues[2].toInt()} năm ${m.groupValues[1]}"
    }

    /** "00123/QĐ-UBND" → "123": bỏ số 0 đầu và phần sau dấu "/". */
    fun soDoc(so: String): String =
        Regex("""^\s*0*(\d+)""").find(so.substringBefore('/'))?.groupValues?.get(1).orEmpty()

    /** Trích yếu gộp khoảng trắng thừa/xuống dòng thành một dấu cách. */
    fun tyDoc(ty: String): String = ty.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * CÂU NÓI MỘT VĂN BẢN: "Văn bản số 123 của UBND tỉnh, Quyết định về việc xây dựng.
     * Việc trọng tâm: …. Hạn: …. Việc của anh: …."
     *
     * [cauMayChu] khác rỗng thì được đọc nguyên văn (đã trim); rỗng thì câu được ghép
     * từ văn bản và tóm tắt (nếu có).
     */
    fun cauDoc(vb: VbGiao, tomTat: TomTatVb?, cauMayChu: String = ""): String {
        // The override is returned as is, without lamSach.
        if (cauMayChu.isNotBlank()) return cauMayChu.trim()
        val so = soDoc(vb.so)
        val coQuan = vb.coQuan.trim()
        val mo = buildString {
            append("Văn bản")
            if (so.isNotBlank()) append(" số $so")
            if (coQuan.isNotBlank()) append(" của $coQuan")
        }
        // Văn bản mật: chỉ báo có độ mật, không gắn trích yếu hay tóm tắt vào.
        if (vb.ty.contains("độ mật", ignoreCase = true)) {
            return lamSach("$mo có độ mật, xem trên máy tính.")
        }
        val trich = boCuoi(tyDoc(vb.ty))
        val parts = mutableListOf(mo + (if (trich.isNotBlank()) ", $trich" else "") + ".")
        if (tomTat != null) {
            val trong = tomTat.viecTrongTam.map { boCuoi(it) }.filter { it.isNotBlank() }
            if (trong.isNotEmpty()) parts += "Việc trọng tâm: ${trong.joinToString("; ")}."
            // Hạn: ưu tiên hạn ghi trong tóm tắt, rồi hạn ISO của tóm tắt, cuối cùng hạn của văn bản.
            val han = boCuoi(tomTat.hanGhi).ifBlank {
                ngayDoc(tomTat.han).ifBlank { ngayDoc(vb.han) }
            }
            if (han.isNotBlank()) parts += "Hạn: $han."
            val cua = boCuoi(tomTat.viecCuaToi)
            if (cua.isNotBlank()) parts += "Việc của anh: $cua."
        } else {
            val han = ngayDoc(vb.han)
            if (han.isNotBlank()) parts += "Hạn: $han."
        }
        // lamSach runs once on the joined sentence.
        return lamSach(parts.joinToString(" "))
    }
}
