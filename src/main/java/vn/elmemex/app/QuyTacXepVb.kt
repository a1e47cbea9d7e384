/*
 * Immutable value record of a dauHieu string list, seven strings (only luc nullable) and the Int
 * lan, compared field by field.
 */
package vn.elmemex.app

data class QuyTacXepVb(
    val dauHieu: List<String>,
    val kieu: String,
    val nhom: String,
    val loai: String,
    val vaiTro: String,
    val lan: Int,
    val luc: String?,
    val vbMau: String,
    val tyMau: String
)
