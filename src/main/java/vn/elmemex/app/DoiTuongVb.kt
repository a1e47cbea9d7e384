package vn.elmemex.app

/** Một người/đối tượng nêu trong văn bản. */
data class DoiTuongVb(
    val ten: String,
    val viec: String,
)
