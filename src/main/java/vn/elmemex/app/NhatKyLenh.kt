/*
 * Holds one value record of four strings; hanhDong defaults to empty.
 */
package vn.elmemex.app

data class NhatKyLenh(
    val luc: String,
    val ai: String,
    val viec: String,
    val hanhDong: String = ""
)
