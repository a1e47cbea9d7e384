package vn.elmemex.app

import java.net.URLEncoder

import org.json.JSONObject

/**
 * Phạm vi của một lần hỏi: `loai` cùng ngữ cảnh đi kèm (mã việc, văn bản, tuần, nhóm, mốc, lệnh).
 */
data class PhamViHoi(
    val loai: String,
    val maViec: String? = null,
    val docId: String? = null,   // loai = "vb"
    val tuan: Int? = null,       // loai = "tuan"
    val nhom: String? = null,    // loai = "nhom"
    val maMoc: String? = null,   // loai = "moc"
    val lenhId: String? = null,  // loai = "lenh"
) {
    /** Loại phải nằm trong [CAC_LOAI]; với viec, vb, nhom thì trường tương ứng phải có. */
    val hopLe: Boolean get() = loai in CAC_LOAI && when (loai) {
        // Only viec, vb and nhom require their field; tuan, moc and lenh fall back to general
        // descriptions in moTa when theirs is null.
        VIEC -> !maViec.isNullOrBlank()
        VB -> !docId.isNullOrBlank()
        NHOM -> !nhom.isNullOrBlank()
        else -> true
    }

    /**
     * JSON với đúng các khoá mà [tuJson] đọc. Chỉ ghi trường khác null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("loai", loai)
        .apply {
            // These keys must match what tuJson reads. A tuan of 0 or below is written here but
            // reads back as null.
            maViec?.let { put("ma_viec", it) }
            docId?.let { put("doc_id", it) }
            tuan?.let { put("tuan", it) }
            nhom?.let { put("nhom", it) }
            maMoc?.let { put("ma_moc", it) }
            lenhId?.let { put("lenh_id", it) }
        }

    /**
     * Khoá gọn `loai:định-danh`; định danh là trường đầu tiên khác null theo thứ tự
     * mã việc, văn bản, tuần, nhóm, mốc, lệnh (rỗng nếu không có).
     */
    fun khoa(): String = loai + ":" + (maViec ?: docId ?: tuan?.toString() ?: nhom ?: maMoc ?: lenhId ?: "")

    /**
     * Chuỗi tham số truy vấn URL cho phạm vi này.
     */
    fun thamSoGoiY(): String {
        // URLEncoder writes spaces as "+", so they are swapped for %20; a literal "+" is already
        // %2B, so only spaces change: "a b+c" becomes "a%20b%2Bc".
        fun e(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        return buildList {
            add("pham_vi=${e(loai)}")
            maViec?.let { add("ma_viec=${e(it)}") }
            docId?.let { add("doc_id=${e(it)}") }
            // tuan is an Int, so it needs no encoding.
            tuan?.let { add("tuan=$it") }
            nhom?.let { add("nhom=${e(it)}") }
            maMoc?.let { add("ma_moc=${e(it)}") }
            lenhId?.let { add("lenh_id=${e(it)}") }
        }.joinToString("&")
    }

    /** Mô tả ngắn cho dải chỉ báo — [ten] dùng khi loại là viec hoặc vb. */
    fun moTa(ten: String? = null): String = when (loai) {
        // A blank or whitespace-only name is dropped, leaving no trailing separator.
        VIEC -> "Về việc ${maViec.orEmpty()}" + (ten?.trim()?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        TUAN -> if (tuan == null) "Về tuần này" else "Về tuần $tuan"
        NHOM -> "Về nhóm ${nhom.orEmpty().uppercase()}"
        QUA_HAN -> "Về việc quá hạn, sắp hạn"
        VB -> "Về văn bản" + (ten?.trim()?.takeIf { it.isNotBlank() }?.let { " $it" } ?: "")
        MOC -> if (maMoc.isNullOrBlank()) "Về các mốc sắp tới" else "Về mốc $maMoc"
        LENH -> if (lenhId.isNullOrBlank()) "Về các lệnh gần đây" else "Về lệnh $lenhId"
        else -> "Về mọi công việc"
    }

    companion object {
        const val TAT_CA = "tat_ca"
        const val VIEC = "viec"
        const val TUAN = "tuan"
        const val NHOM = "nhom"
        const val VB = "vb"
        const val QUA_HAN = "qua_han"
        const val MOC = "moc"
        const val LENH = "lenh"
        /**
         * tuJson returns null and hopLe is false for any loai missing from this set.
         */
        val CAC_LOAI = setOf(TAT_CA, VIEC, VB, TUAN, NHOM, MOC, QUA_HAN, LENH)

        fun tatCa() = PhamViHoi(TAT_CA)
        /**
         * The code is trimmed, so a blank code gives a scope whose hopLe is false.
         */
        fun viec(ma: String) = PhamViHoi(VIEC, ma.trim())

        /**
         * Đọc phạm vi từ một **chuỗi** loại trần hoặc một **object** JSON. `null` nếu `loai` không hợp lệ.
         */
        fun tuJson(x: Any?): PhamViHoi? = when (x) {
            is String -> x.trim().let { if (it in CAC_LOAI) PhamViHoi(it) else null }
            is JSONObject -> x.chuoi("loai").trim().let { loai ->
                if (loai !in CAC_LOAI) null
                else PhamViHoi(
                    loai,
                    chuoiHoacNull(x, "ma_viec")?.trim(),
                    QuyTacKenh.idChuoi(x, "doc_id"),
                    if (x.isNull("tuan")) null else x.optInt("tuan", 0).takeIf { it > 0 },
                    chuoiHoacNull(x, "nhom")?.trim(),
                    chuoiHoacNull(x, "ma_moc")?.trim(),
                    QuyTacKenh.idChuoi(x, "lenh_id"),
                )
            }
            else -> null
        }
    }
}
