/*
 * Holds three required strings plus lucXuLy, which may be null.
 */
package vn.elmemex.app

data class DaXuLyConMo(val ma: String, val ten: String, val vbGiao: String, val lucXuLy: String?)
