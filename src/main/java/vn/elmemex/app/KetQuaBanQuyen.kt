package vn.elmemex.app

import org.json.JSONObject

/**
 * Kết quả kiểm bản quyền như máy chủ trả ("/api/v1/trang-thai"), lưu nguyên dưới khoá "ket_qua".
 * duocDung null khi máy chủ không gửi "duoc_dung" (máy chủ cũ).
 */
data class KetQuaBanQuyen(
    val trangThai: String,
    val duocDung: Boolean?,
    val hetHan: String?,
    val conNgay: Int?,
    val dungThu: Boolean,
    val mienPhi: Boolean,
    val bieuGia: List<MucGia>,
    val cacSoKy: List<Int>?,
    val giaMoiKy: Long?,
    val soNgayMoiKy: Int?,
) {
    companion object {
        fun tuJson(o: JSONObject): KetQuaBanQuyen {
            val ky = o.optJSONArray("cac_so_ky")
            return KetQuaBanQuyen(
                trangThai = o.chuoi("trang_thai"),
                duocDung = if (o.isNull("duoc_dung")) null else o.optBoolean("duoc_dung"),
                hetHan = o.chuoiHoacNull("het_han"),
                conNgay = o.soNguyenHoacNull("con_ngay"),
                dungThu = o.optBoolean("dung_thu", false),
                mienPhi = o.optBoolean("mien_phi", false),
                bieuGia = MucGia.docDanhSach(o.optJSONArray("bieu_gia")),
                cacSoKy = ky?.let { a -> (0 until a.length()).mapNotNull { a.soNguyenChat(it)?.toInt() } },
                giaMoiKy = o.soNguyenChat("gia_moi_ky"),
                soNgayMoiKy = o.soNguyenChat("so_ngay_moi_ky")?.toInt(),
            )
        }
    }
}
