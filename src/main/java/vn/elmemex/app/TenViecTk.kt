/*
 * Plain data holder of six strings, of which only han may be null.
 */
package vn.elmemex.app

data class TenViecTk(
    val ma: String,
    val tenDoc: String,
    val han: String?,
    val tt: String,
    val nhom: String,
    val loai: String,
)
