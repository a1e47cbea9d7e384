/*
 * Plain value with two texts, optional luc and two flags; dangGui defaults false.
 */
package vn.elmemex.app

data class GhiNho(
    val noiDung: String,
    val nguon: String,
    val luc: String?,
    val choMayTinh: Boolean,
    val dangGui: Boolean = false,
)
