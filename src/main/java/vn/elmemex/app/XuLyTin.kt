/*
 * Defines a closed family of data-class variants under one sealed base, each carrying its own
 * fields, so a `when` over XuLyTin can list every case without an else branch.
 */
package vn.elmemex.app

import org.json.JSONObject

sealed class XuLyTin {
    data class BoQua(val lyDo: String) : XuLyTin()
    /**
     * Only the first three fields are required; the rest default to null or false, so callers can
     * omit them.
     */
    data class DocTo(
        val cau: String,
        val maViec: String?,
        val tre: Boolean,
        val lenhId: String? = null,
        val uuTienTrinh: Boolean = false,
        val hoiThoaiId: String? = null
    ) : XuLyTin()
    data class CapNhatApp(val versionCode: Int, val versionName: String, val ghiChu: String) : XuLyTin()
    data class MoDuThao(val lenhId: String, val tre: Boolean) : XuLyTin()
    /**
     * JSONObject does not override equals, so two HoatDongTram values compare equal only when they
     * hold the same object.
     */
    data class HoatDongTram(val noiDung: JSONObject) : XuLyTin()
    data class GoiYTuan(val tu: String) : XuLyTin()
    data class XinXacNhan(val yeuCau: YeuCauXacNhan) : XuLyTin()
    data class MoTrenDienThoai(val maViec: String?, val docId: String?, val tre: Boolean) : XuLyTin()
    data class LenhDoi(val lenhId: String, val trangThai: String) : XuLyTin()
    data class HopTienDo(val hopId: String, val trangThai: String, val loi: String) : XuLyTin()
    /**
     * Only tieuDe, noiDung and maViec are required; every later field has a default.
     */
    data class ThongBao(val tieuDe: String, val noiDung: String, val maViec: String?, val lenhId: String? = null, val uuTienTrinh: Boolean = false, val maDatLai: Boolean = false, val duongDan: String? = null, val hoiThoaiId: String? = null) : XuLyTin()
    data class TrangThaiXuLy(val maViec: String, val trangThai: String, val ghiChu: String) : XuLyTin()
    data class KetQuaTraCuu(val traLoiCho: Long?, val vb: List<VbTraCuu>, val loi: String) : XuLyTin()
    /**
     * maLoi defaults to an empty string, while dem and luc may be null.
     */
    data class KetQuaQuet(val ok: Boolean, val dem: Int?, val loi: String, val luc: String?, val maLoi: String = "") : XuLyTin()
}
