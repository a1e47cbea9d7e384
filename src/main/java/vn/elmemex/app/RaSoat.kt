/*
 * Immutable value record: ngay, nullable luc, a TongRaSoat, and lists of strings, ChuYRaSoat and
 * NgayNang.
 */
package vn.elmemex.app

data class RaSoat(
    val ngay: String,
    val luc: String?,
    val tong: TongRaSoat,
    val cau: List<String>,
    val chuY: List<ChuYRaSoat>,
    val ngayNang: List<NgayNang>
)
