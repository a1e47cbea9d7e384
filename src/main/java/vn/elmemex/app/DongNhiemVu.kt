/*
 * Holds one row with a nullable id, a non-null ten and a Boolean chon flag, compared by value.
 */
package vn.elmemex.app

data class DongNhiemVu(val id: String?, val ten: String, val chon: Boolean)
