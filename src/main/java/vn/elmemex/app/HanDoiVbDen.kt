package vn.elmemex.app

/**
 * Hạn của một văn bản đến: hạn việc và hạn trên iOffice, nếu có.
 */
data class HanDoiVbDen(
    val ma: String,
    val ten: String,
    val vbGiao: String,
    val hanViec: String?,
    val hanIoffice: String?
)
