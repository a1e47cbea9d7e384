package vn.elmemex.app

/**
 * Một việc mới quét được: mã và tên.
 */
data class ViecMoiQuet(
    val ma: String,
    val ten: String
)
