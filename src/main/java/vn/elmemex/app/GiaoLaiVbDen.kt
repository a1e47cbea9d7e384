package vn.elmemex.app

/** Văn bản đến được giao lại. */
data class GiaoLaiVbDen(
    val ma: String, val ten: String, val vbGiao: String,
    val xlcMoi: String, val luc: String,
)
