package vn.elmemex.app

/** Công việc phát sinh. */
data class TkPhatSinh(val ma: String?, val ten: String, val nguon: String, val so: String?)
