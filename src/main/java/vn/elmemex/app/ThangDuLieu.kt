/*
 * Builds a month record from a JSON object: tuJson reads the scalar fields, then the week,
 * milestone and due-task arrays. apDung returns a copy whose due tasks have been transformed. A
 * missing array becomes an empty list instead of failing.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một tháng: các tuần trong tháng, các mốc và việc hạn.
 */
data class ThangDuLieu(
    val thang: String,
    val tieuDe: String,
    val tuan: List<TuanTrongThang>,
    val moc: List<MocThang>,
    val viecHan: List<Viec>
) {
    /** Áp một phép biến đổi lên mọi việc hạn, giữ nguyên phần còn lại của tháng. */
    fun apDung(sua: (Viec) -> Viec): ThangDuLieu =
        copy(viecHan = viecHan.map(sua))

    companion object {
        fun tuJson(o: JSONObject): ThangDuLieu {
            val thang = o.chuoi("thang")
            val tieuDe = o.chuoi("tieu_de")

            val arrTuan = o.optJSONArray("tuan")
            val tuan = if (arrTuan == null) emptyList() else buildList {
                for (i in 0 until arrTuan.length()) {
                    // Entries that are not JSON objects are skipped, so a week array of [1, {…}]
                    // yields one week.
                    val t = arrTuan.optJSONObject(i) ?: continue
                    // A week without co_du_lieu counts as having data, and a missing n reads as 0.
                    add(
                        TuanTrongThang(
                            n = t.optInt("n"),
                            nhan = t.chuoi("nhan"),
                            tu = t.chuoiHoacNull("tu"),
                            den = t.chuoiHoacNull("den"),
                            coDuLieu = t.optBoolean("co_du_lieu", true)
                        )
                    )
                }
            }

            val arrMoc = o.optJSONArray("moc")
            val moc = if (arrMoc == null) emptyList() else buildList {
                for (i in 0 until arrMoc.length()) {
                    val m = arrMoc.optJSONObject(i) ?: continue
                    // A milestone is kept only when MocThang.tuJson returns non-null, so a
                    // malformed milestone is dropped instead of aborting the month.
                    MocThang.tuJson(m)?.let { add(it) }
                }
            }

            val viec = Viec.dsTuJson(o.optJSONArray("viec_han"))
            return ThangDuLieu(thang, tieuDe, tuan, moc, viec)
        }
    }
}
