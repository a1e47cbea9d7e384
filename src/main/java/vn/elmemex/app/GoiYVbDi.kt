package vn.elmemex.app

import org.json.JSONObject

/**
 * Một gợi ý vào sổ văn bản đi.
 * @param so Số văn bản
 * @param ngayVb Ngày văn bản, nếu có
 * @param ty Loại văn bản
 * @param cach Cách xử lý, vd "trich_yeu" hoặc "da_xu_ly"
 * @param lyDo Lý do
 */
data class GoiYVbDi(
 val so: String,
 val ngayVb: String?,
 val ty: String,
 val cach: String,
 val lyDo: String,
) {
 val laDaXuLy get() = cach == "da_xu_ly"

 companion object {
  /**
   * Đọc gợi ý từ JSON; trả về null nếu không có số văn bản mà cũng không phải "da_xu_ly".
   */
  fun tuJson(o: JSONObject): GoiYVbDi? {
   // "so", nếu trống thì lấy "vb_di"
   val so = chuoi(o, "so").ifBlank { chuoi(o, "vb_di") }.trim()

   // Không có "cach" thì suy ra từ việc có số văn bản hay không
   val cach = chuoi(o, "cach").trim().ifBlank {
    // With no "cach", a blank number yields "da_xu_ly", so such an entry passes the check below
    // instead of returning null.
    if (so.isBlank()) "da_xu_ly" else "trich_yeu"
   }

   // An explicit "cach" other than "da_xu_ly" with no number drops the entry.
   if (so.isBlank() && cach != "da_xu_ly") return null

   val ngayVb = chuoiHoacNull(o, "ngay_vb")?.trim()

   // "ty", nếu trống thì lấy "ty_vb_di"
   val ty = chuoi(o, "ty").ifBlank { chuoi(o, "ty_vb_di") }.trim()

   val lyDo = chuoi(o, "ly_do").trim()

   return GoiYVbDi(so = so, ngayVb = ngayVb, ty = ty, cach = cach, lyDo = lyDo)
  }
 }
}
