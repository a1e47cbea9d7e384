package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một trích dẫn trong hội thoại. [loai] ∈ `{viec|vb|moc}`.
 */
data class TrichDanHoi(
    val loai: String,
    val ma: String?,
    val docId: String?,
    val so: String?,
    val ten: String,
) {
    /** Nhãn hiển thị, cắt còn tối đa 60 ký tự. */
    val nhan: String
        get() {
            // A "vb" label is never blank, because it falls back to "Văn bản" plus docId.
            val base = if (loai == "vb") {
                listOfNotNull(
                    so?.takeIf { it.isNotBlank() },
                    ten.takeIf { it.isNotBlank() && it != so },
                ).joinToString(" · ").ifBlank { "Văn bản ${docId ?: ""}" }
            } else {
                listOfNotNull(
                    ma?.takeIf { it.isNotBlank() },
                    ten.takeIf { it.isNotBlank() && it != ma },
                ).joinToString(" · ")
            }
            // Long labels keep 57 characters, with trailing spaces trimmed, then add "…", giving
            // at most 58 characters.
            return if (base.length > 60) "${base.take(57).trimEnd()}…" else base
        }

    /** Trích dẫn có đủ thông tin để mở hay không. */
    val moDuoc: Boolean
        get() = when (loai) {
            "viec" -> !ma.isNullOrBlank()
            "moc" -> true
            "vb" -> !docId.isNullOrBlank() || !so.isNullOrBlank()
            else -> false
        }

    companion object {
        /** Trả null nếu [loai] không hợp lệ hoặc nhãn rỗng. */
        fun tuJson(o: JSONObject): TrichDanHoi? {
            val loai = o.chuoi("loai").trim()
            val ma = o.chuoiHoacNull("ma")?.trim()
            val td = TrichDanHoi(
                loai = loai,
                ma = ma,
                docId = QuyTacKenh.idChuoi(o, "doc_id"),
                so = o.chuoiHoacNull("so")?.trim(),
                ten = o.chuoi("ten").trim(),
            )
            if (loai !in setOf("viec", "vb", "moc")) return null
            // Because of the "vb" fallback, only "viec" or "moc" entries with blank ma and ten are
            // dropped here.
            if (td.nhan.isBlank()) return null
            return td
        }

        /**
         * Đọc cả mảng, bỏ mục lỗi, bỏ mục trùng, lấy tối đa 10.
         */
        fun dsTuJson(a: JSONArray?): List<TrichDanHoi> {
            val n = a?.length() ?: 0
            // Duplicates are removed before the limit of 10, compared on all five trimmed fields.
            return (0 until n)
                .mapNotNull { a?.optJSONObject(it)?.let { o -> tuJson(o) } }
                .distinct()
                .take(10)
        }
    }
}
