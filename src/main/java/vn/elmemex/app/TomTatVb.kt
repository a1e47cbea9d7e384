/*
 * Parses a document summary from a JSONObject, tolerating missing arrays, mixed item types and
 * blank entries. Derived flags report whether the source is "trich_yeu" and whether the content
 * fields are all empty.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Tóm tắt một văn bản. */
data class TomTatVb(
    val viecTrongTam: List<String>,
    val han: String?,
    val hanGhi: String,
    val doiTuong: List<DoiTuongVb>,
    val viecCuaToi: String,
    val ghiChu: String,
    val nguon: String,
    val model: String,
    val luc: String?,
) {
    val tuTrichYeu: Boolean get() = nguon == "trich_yeu"

    /**
     * ghiChu, nguon, model and luc are not checked, so a summary with only those set still counts
     * as empty.
     */
    val trong: Boolean
        get() = viecTrongTam.isEmpty() && hanGhi.isBlank() && han == null &&
            doiTuong.isEmpty() && viecCuaToi.isBlank()

    companion object {
        /** Dựng từ JSON. Null khi [o] null. */
        fun tuJson(o: JSONObject?): TomTatVb? {
            if (o == null) return null
            val arr = o.optJSONArray("viec_trong_tam")
            val viecs = buildList {
                // A missing array gives zero iterations, so arr!! is only reached when arr is
                // non-null.
                for (i in 0 until (arr?.length() ?: 0)) {
                    // Objects use "viec", falling back to "ten" when blank; other item types are
                    // dropped.
                    val s = when (val v = arr!!.opt(i)) {
                        is String -> v
                        is JSONObject -> chuoi(v, "viec").ifBlank { chuoi(v, "ten") }
                        else -> null
                    }
                    // For example, [" a ", "  "] yields ["a"].
                    s?.trim()?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            val han = chuoiHoacNull(o, "han")
            val hanGhi = chuoi(o, "han_ghi")
            val dtArr = o.optJSONArray("doi_tuong")
            val doiTuong = buildList {
                for (i in 0 until (dtArr?.length() ?: 0)) {
                    val d = dtArr!!.optJSONObject(i) ?: continue
                    add(DoiTuongVb(chuoi(d, "ten").trim(), chuoi(d, "viec").trim()))
                }
            }.filter { it.ten.isNotBlank() || it.viec.isNotBlank() }
            return TomTatVb(
                viecTrongTam = viecs,
                han = han,
                hanGhi = hanGhi,
                doiTuong = doiTuong,
                viecCuaToi = chuoi(o, "viec_cua_toi"),
                ghiChu = chuoi(o, "ghi_chu"),
                nguon = chuoi(o, "nguon"),
                model = chuoi(o, "model"),
                luc = chuoiHoacNull(o, "luc"),
            )
        }
    }
}
