package vn.elmemex.app

import org.json.JSONObject

/**
 * Dữ liệu đã phân nhóm cho tuần. [thongKe] có thể null (thiếu khối thong_ke).
 * [tu]/[den] có thể null.
 */
data class TuanDuLieu(
    val n: Int,
    val nhan: String,
    val tu: String?,
    val den: String?,
    val thongKe: ThongKeTuan?,
    val nhom: List<NhomViec>,
) {
    /** Bản sao đã áp hàm sửa lên mọi việc (giữ nguyên cấu trúc nhóm). */
    fun apDung(sua: (Viec) -> Viec): TuanDuLieu =
        copy(nhom = nhom.map { nv -> nv.copy(viec = nv.viec.map(sua)) })

    companion object {
        fun tuJson(o: JSONObject): TuanDuLieu {
            // A missing thong_ke block gives null. A missing count inside it reads as 0.
            val tk = o.optJSONObject("thong_ke")?.let { t ->
                ThongKeTuan(
                    tong = t.optInt("tong"), xong = t.optInt("xong"),
                    dangLam = t.optInt("dang_lam"), chuaLam = t.optInt("chua_lam"),
                    quaHan = t.optInt("qua_han"), daChuyen = t.optInt("da_chuyen"),
                    huy = t.optInt("huy"),
                )
            }
            val nhom = buildList {
                o.optJSONArray("nhom")?.let { a ->
                    for (i in 0 until a.length()) {
                        // Entries in nhom that are not objects are skipped rather than failing the
                        // whole week.
                        val g = a.optJSONObject(i) ?: continue
                        add(NhomViec(
                            ma = chuoi(g, "ma"), ten = chuoi(g, "ten"),
                            viec = Viec.dsTuJson(g.optJSONArray("viec")),
                        ))
                    }
                }
            }
            // A missing "n" becomes 0. The tu and den fields stay null when absent.
            return TuanDuLieu(
                n = o.optInt("n", 0), nhan = chuoi(o, "nhan"),
                tu = chuoiHoacNull(o, "tu"), den = chuoiHoacNull(o, "den"),
                thongKe = tk, nhom = nhom,
            )
        }
    }
}
