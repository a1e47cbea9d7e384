package vn.elmemex.app

/** Mục đã xong. */
data class TkXong(val ma: String, val ten: String, val vbPhatHanh: List<String>)
