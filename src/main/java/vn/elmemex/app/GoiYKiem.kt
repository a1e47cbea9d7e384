package vn.elmemex.app

/** Gợi ý văn bản đi cho một mục theo mã. */
data class GoiYKiem(
    val ma: String, val ten: String, val vbGiao: String,
    val goiY: GoiYVbDi,
)
