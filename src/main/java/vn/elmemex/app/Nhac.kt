package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một lời nhắc tới hạn, đọc từ JSON.
 *
 * `mucDo` mang phân tầng nhắc:
 *  - "lon"    : nhắc lớn, đọc kiểu báo thức.
 *  - "ban_tin": nằm trong một chuỗi bản tin, cũng đọc kiểu báo thức.
 *  - "nho"    : mặc định khi JSON không ghi mức độ.
 *
 * `tuChuoi` không ném lỗi: dữ liệu hỏng chỉ cho ra null. `dsTuJson` lọc mục hỏng,
 * không từ chối cả bộ, và trả danh sách sắp theo thời điểm.
 */
data class Nhac(
    val id: String,
    val luc: String,
    val lucMs: Long,        // luc đã phân tích, để sắp xếp
    val loai: String,
    val mucDo: String,
    val khan: Boolean,
    val maViec: String?,
    val maMoc: String?,
    val tieuDe: String,
    val cauDoc: String,
) {
    /** Có nằm trong một chuỗi bản tin không. */
    val laBanTin: Boolean
        get() = mucDo == "ban_tin" || loai.startsWith("ban_tin")

    /** Có thuộc nhóm đọc kiểu báo thức không. */
    val docBaoThuc: Boolean
        get() = mucDo == "lon" || mucDo == "ban_tin" || loai == "su_kien"

    /**
     * lucMs is not written; tuJson recomputes it from luc. A null maViec or maMoc is written as
     * JSONObject.NULL so the key stays present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("luc", luc).put("loai", loai).put("muc_do", mucDo)
        .put("khan", khan).put("ma_viec", maViec ?: JSONObject.NULL)
        .put("ma_moc", maMoc ?: JSONObject.NULL)
        .put("tieu_de", tieuDe).put("cau_doc", cauDoc)

    companion object {
        fun tuJson(o: JSONObject): Nhac? {
            val id = o.chuoi("id")
            if (id.isBlank()) return null
            val luc = o.chuoi("luc")
            // When TgVN.docIso gives null the entry is dropped, because lucMs is needed for
            // sorting.
            val lucMs = TgVN.docIso(luc) ?: return null
            return Nhac(
                id = id,
                luc = luc,
                lucMs = lucMs,
                loai = o.chuoi("loai"),
                mucDo = o.chuoi("muc_do").ifBlank { "nho" },
                khan = o.optBoolean("khan", false),
                maViec = o.chuoiHoacNull("ma_viec"),
                maMoc = o.chuoiHoacNull("ma_moc"),
                tieuDe = o.chuoi("tieu_de").ifBlank { "Nhắc việc" },
                cauDoc = o.chuoi("cau_doc"),
            )
        }

        fun tuChuoi(s: String?): Nhac? {
            if (s.isNullOrBlank()) return null
            return try {
                // A malformed string throws in the JSONObject constructor; the catch turns that
                // into null.
                tuJson(JSONObject(s))
            } catch (e: Exception) {
                null
            }
        }

        fun dsTuJson(a: JSONArray?): List<Nhac> {
            if (a == null) return emptyList()
            val rs = ArrayList<Nhac>(a.length())
            for (i in 0 until a.length()) {
                // Elements that are not objects are skipped.
                val o = a.optJSONObject(i) ?: continue
                tuJson(o)?.let { rs.add(it) }
            }
            // sortedBy is stable, so entries with equal lucMs keep their array order.
            return rs.sortedBy { it.lucMs }
        }
    }
}
