/*
 * Plain data record; cheDoViec defaults to "chung" and mayId to null.
 */
package vn.elmemex.app

data class MayTinh(
    val id: String,
    val ten: String,
    val loai: String,
    val trucTuyen: Boolean,
    val lanCuoi: String?,
    val cheDoViec: String = "chung",
    val mayId: String? = null
)
