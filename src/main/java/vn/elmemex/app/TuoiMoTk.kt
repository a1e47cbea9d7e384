/*
 * Immutable value record where only han is nullable; equality compares all seven fields.
 */
package vn.elmemex.app

data class TuoiMoTk(val ma: String, val tenDoc: String, val tuoiNgay: Int, val han: String?, val quaHan: Boolean, val nhom: String, val tt: String)
