package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một ĐỀ XUẤT thao tác trên việc [maViec], kèm lý do [lyDo].
 */
data class DeXuat(
    val maViec: String,
    val loai: String,
    val stt: Int?,
    val hanMoi: String?,
    val noiDung: String?,
    val lyDo: String
) {
    /** Dữ liệu đủ để dựng được thao tác thật. Rỗng/thiếu trường → bỏ. */
    val hopLe: Boolean
        get() = when {
            // A blank maViec fails every kind, and it is checked before loai.
            maViec.isBlank() -> false
            // The sub-item kinds need stt; hanMoi and noiDung are ignored for them.
            loai == "xong_viec_con" || loai == "bo_xong_viec_con" -> stt != null
            loai == "xong_viec" -> true
            // Valid only when hanMoi parses through TgVN.ngay.
            loai == "doi_han" -> TgVN.ngay(hanMoi) != null
            // A note of only whitespace counts as empty.
            loai == "ghi_chu" -> !noiDung.isNullOrBlank()
            else -> false
        }

    /** Dựng thao tác thật qua [ThaoTac.moi]. */
    fun thaoTac(): ThaoTac = ThaoTac.moi(maViec, loai, stt, hanMoi, noiDung)

    companion object {
        fun tuJson(o: JSONObject) = DeXuat(
            maViec = o.chuoi("ma_viec"),
            loai = o.chuoi("loai"),
            stt = o.soNguyenHoacNull("stt"),
            hanMoi = o.chuoiHoacNull("han_moi"),
            noiDung = if (o.isNull("noi_dung")) null else o.optString("noi_dung"),
            lyDo = o.chuoi("ly_do")
        )

        fun dsTuJson(mang: JSONArray?): List<DeXuat> {
            if (mang == null) return emptyList()
            val ra = ArrayList<DeXuat>(mang.length())
            for (i in 0 until mang.length()) {
                // Non-object elements are skipped and the rest keep their order; hopLe is not
                // checked here.
                val j = mang.optJSONObject(i) ?: continue
                ra.add(tuJson(j))
            }
            return ra
        }
    }
}
