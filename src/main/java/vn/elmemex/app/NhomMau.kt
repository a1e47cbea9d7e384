/*
 * Groups a named list of MauLenh; cuaToi defaults to false.
 */
package vn.elmemex.app

data class NhomMau(val ten: String, val mau: List<MauLenh>, val cuaToi: Boolean = false)
