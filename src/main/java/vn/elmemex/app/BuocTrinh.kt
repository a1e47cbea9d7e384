package vn.elmemex.app

/** Một bước trình; [chu] là tên, hoặc mã khi tên trống. */
data class BuocTrinh(
    val ma: String,
    val ten: String
) {
    /**
     * Whitespace-only names count as blank and also fall back to ma.
     */
    val chu: String get() = ten.ifBlank { ma }
}
