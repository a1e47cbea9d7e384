/*
 * Immutable record holding six strings and one integer count.
 */
package vn.elmemex.app

/**
 * Generated equals and hashCode compare all seven properties.
 */
data class HopSapToi(
    val id: String,
    val ten: String,
    val batDau: String,
    val diaDiem: String,
    val soVb: String,
    val maViec: String,
    val soTaiLieu: Int
)
