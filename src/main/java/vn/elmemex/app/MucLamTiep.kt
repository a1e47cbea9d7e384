/*
 * Holds one record of three text values, the middle one optional.
 */
package vn.elmemex.app

data class MucLamTiep(val yKien: String, val luc: String?, val boi: String)
