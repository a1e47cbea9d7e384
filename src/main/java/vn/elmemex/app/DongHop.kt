/*
 * Holds one row of four non-null strings (id, ten, trangThai and batDau), compared and copied by
 * value.
 */
package vn.elmemex.app

data class DongHop(val id: String, val ten: String, val trangThai: String, val batDau: String)
