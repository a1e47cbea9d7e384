/*
 * Parses a JSON array of price tiers into MucGia values, at most one per term count, dropping
 * malformed entries and normalising the list price, discount percent and savings so they stay
 * consistent with soTien.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/** Một mức giá; giaGoc không nhỏ hơn soTien. */
data class MucGia(
    val loai: String, val soKy: Int, val soNgay: Int?,
    val giaGoc: Long, val giamPt: Int, val soTien: Long, val tietKiem: Long, val dienGiai: String
) {
    companion object {
        /** Đọc danh sách mức giá, bỏ mục không hợp lệ; mỗi số kỳ lấy mục đầu tiên, sắp theo số kỳ. */
        fun docDanhSach(a: JSONArray?): List<MucGia> {
            if (a == null) return emptyList()
            // Keyed by soKy so a later duplicate is detected by containsKey.
            val out = LinkedHashMap<Int, MucGia>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val soKy = o.soNguyenChat("so_ky")?.toInt() ?: continue
                val soTien = o.soNguyenChat("so_tien") ?: continue
                // Only terms 1 to 120 with a non-negative price are accepted.
                if (soKy !in 1..120 || soTien < 0L || out.containsKey(soKy)) continue
                val giaGoc0 = o.soNguyenChat("gia_goc")
                // A missing gia_goc, or one below so_tien, becomes soTien; e.g. gia_goc 80 with
                // so_tien 100 gives giaGoc 100.
                val giaGoc = (when {
                    giaGoc0 == null -> soTien
                    giaGoc0 < soTien -> null
                    else -> giaGoc0
                } ?: soTien)
                // giam_pt is kept only in 1..99 and when giaGoc exceeds soTien, else 0; e.g. 20
                // with giaGoc 100 and soTien 80 stays 20.
                val giamPt0 = o.soNguyenChat("giam_pt")?.toInt()?.let { if (1 > it || it >= 100 || giaGoc <= soTien) null else it } ?: 0
                // soNgay is null unless positive, and tietKiem defaults to giaGoc minus soTien
                // when missing or negative, e.g. 120 - 100 = 20.
                out[soKy] = MucGia(
                    loai = o.chuoi("loai"), soKy = soKy,
                    soNgay = o.soNguyenChat("so_ngay")?.toInt()?.takeIf { it > 0 },
                    giaGoc = giaGoc, giamPt = giamPt0, soTien = soTien,
                    tietKiem = (o.soNguyenChat("tiet_kiem")?.let { if (it < 0L) null else it }) ?: (giaGoc - soTien),
                    dienGiai = o.chuoi("dien_giai")
                )
            }
            return out.values.sortedBy { it.soKy }
        }
    }
}
