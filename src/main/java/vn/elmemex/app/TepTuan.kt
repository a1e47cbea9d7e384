/*
 * Holds one record of a nullable string, a string and a flag.
 */
package vn.elmemex.app

/**
 * Only mau may be null.
 */
data class TepTuan(
    val mau: String?,
    val moi: String,
    val daCo: Boolean,
)
