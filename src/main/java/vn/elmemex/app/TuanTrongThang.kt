/*
 * Immutable value record where tu and den are nullable; data-class equality compares all five
 * fields.
 */
package vn.elmemex.app

data class TuanTrongThang(val n: Int, val nhan: String, val tu: String?, val den: String?, val coDuLieu: Boolean)
