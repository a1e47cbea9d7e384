package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Model trả lời: id, nhãn và mô tả.
 */
data class MoHinh(val id: String, val nhan: String, val moTa: String)

// ---- JSON helpers ----

/** Chuỗi của khoá; thiếu/null → "".  (JSONObject.NULL.toString() = "null" nên phải xử lý riêng.) */
fun JSONObject.chuoi(k: String): String =
    if (isNull(k)) "" else optString(k, "")

/** Chuỗi hoặc null — trả null khi không có/null/để trống. */
fun JSONObject.chuoiHoacNull(k: String): String? =
    chuoi(k).ifBlank { null }

/** Số nguyên hoặc null (khoá thiếu/null/không đọc được thành số). */
fun JSONObject.soNguyenHoacNull(k: String): Int? =
    if (isNull(k)) null else try { getInt(k) } catch (_: Exception) { null }

/** Dạng hai đối số của các hàm trên: chuoi(o, k) = o.chuoi(k). */
@JvmName("chuoiCua")
fun chuoi(o: JSONObject, k: String): String = o.chuoi(k)

@JvmName("chuoiHoacNullCua")
fun chuoiHoacNull(o: JSONObject, k: String): String? = o.chuoiHoacNull(k)

@JvmName("soNguyenHoacNullCua")
fun soNguyenHoacNull(o: JSONObject, k: String): Int? = o.soNguyenHoacNull(k)

/**
 * Entries that are not objects, and objects for which doi returns null, are skipped, so the result
 * can be shorter than arr.
 */
private fun <T> thanh(arr: JSONArray?, doi: (JSONObject) -> T?): List<T> {
    if (arr == null) return emptyList()
    val out = ArrayList<T>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        doi(o)?.let { out.add(it) }
    }
    return out
}

// ---- Đề xuất từ văn bản ----

/** Việc con có thể là chuỗi hoặc đối tượng có khoá "ten". */
fun deXuatViecTuJson(o: JSONObject): DeXuatViec {
    val arr = o.optJSONArray("viec_con")
    // The !! cannot fail: when arr is null the range is empty. Items that are neither a string nor
    // an object are dropped. An object without "ten" yields "" and is kept.
    val viecCon = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
        when (val x = arr!!.opt(i)) {
            is String -> x
            is JSONObject -> x.chuoi("ten")
            else -> null
        }
    }
    return DeXuatViec.chuanHoa(
        DeXuatViec(
            o.chuoi("ten"),
            o.chuoi("ten_doc"),
            o.chuoi("nhom"),
            o.chuoi("loai"),
            o.chuoi("he_tuan"),
            o.chuoi("vai_tro"),
            o.chuoi("dau_moi"),
            o.chuoi("phoi_hop"),
            o.chuoiHoacNull("han"),
            viecCon,
            o.chuoi("ly_do")
        )
    )
}

/**
 * Normalises again before writing, so output goes through chuanHoa even if this was built
 * directly.
 */
fun DeXuatViec.toJson(so: String): JSONObject {
    val viec = DeXuatViec.chuanHoa(this)
    return JSONObject()
        .put("ten", viec.ten)
        .put("ten_doc", viec.tenDoc)
        .put("nhom", viec.nhom)
        .put("loai", viec.loai)
        .put("he_tuan", viec.heTuan)
        .put("vai_tro", viec.vaiTro)
        .put("dau_moi", viec.dauMoi)
        .put("phoi_hop", viec.phoiHop)
        .put("han", viec.han ?: JSONObject.NULL)
        .put("viec_con", JSONArray().apply { viec.viecCon.forEach { put(it) } })
        .put("ly_do", viec.lyDo)
        .put("vb_giao", JSONArray().put(so))
}
