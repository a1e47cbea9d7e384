/*
 * Immutable value of three strings; data-class equality compares all three.
 */
package vn.elmemex.app

data class ChuaKhopVbDi(val ma: String, val ten: String, val vbGiao: String)
