/*
 * Bundles a string code, a name and a list of Viec.
 */
package vn.elmemex.app

data class NhomNgay(val ma: String, val ten: String, val viec: List<Viec>)
