/*
 * Turns one JSON object into a document detail by gathering the "tep" and "tep_ngoai" arrays and
 * the optional "vb", "tom_tat" and "cau_doc" fields. Each array entry goes through its own parser,
 * and entries that parser rejects are dropped.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Chi tiết một văn bản: thông tin văn bản, tóm tắt, tệp đính kèm, tệp ngoài và câu đọc. */
data class ChiTietVb(
    val vb: VbGiao?,
    val tomTat: TomTatVb?,
    val tep: List<TepVb>,
    val tepNgoai: List<TepNgoaiVb> = emptyList(),
    val cauDoc: String = "",
) {
    companion object {
        fun tuJson(o: JSONObject): ChiTietVb {
            val mangTep = o.optJSONArray("tep")
            // A missing or non-array "tep" gives an empty list instead of failing.
            val dsTep: List<TepVb> = if (mangTep == null) emptyList() else {
                val ds = ArrayList<TepVb>(mangTep.length())
                for (i in 0 until mangTep.length()) {
                    // Entries that are not JSON objects are skipped, so one bad entry does not
                    // drop the rest.
                    val muc = mangTep.optJSONObject(i) ?: continue
                    TepVb.tuJson(muc)?.let { ds.add(it) }
                }
                ds
            }
            val mangTepNgoai = o.optJSONArray("tep_ngoai")
            val dsTepNgoai: List<TepNgoaiVb> = if (mangTepNgoai == null) emptyList() else {
                val ds = ArrayList<TepNgoaiVb>(mangTepNgoai.length())
                for (i in 0 until mangTepNgoai.length()) {
                    val muc = mangTepNgoai.optJSONObject(i) ?: continue
                    TepNgoaiVb.tuJson(muc)?.let { ds.add(it) }
                }
                ds
            }
            // Attachments are sorted by stt, while external files keep their array order. The
            // summary is kept only if it parses and is not marked trong.
            return ChiTietVb(
                vb = o.optJSONObject("vb")?.let { VbGiao.tuJson(it) },
                tomTat = TomTatVb.tuJson(o.optJSONObject("tom_tat"))?.takeIf { !it.trong },
                tep = dsTep.sortedBy { it.stt },
                tepNgoai = dsTepNgoai,
                cauDoc = chuoi(o, "cau_doc").trim(),
            )
        }
    }
}
