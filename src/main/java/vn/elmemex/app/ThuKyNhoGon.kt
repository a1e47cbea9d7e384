/*
 * Immutable value holding a summary string, two integer counts and a nullable string.
 */
package vn.elmemex.app

data class ThuKyNhoGon(
    val tomTat: String,
    val soGhiNho: Int,
    val soQuyTac: Int,
    val capNhat: String?,
)
