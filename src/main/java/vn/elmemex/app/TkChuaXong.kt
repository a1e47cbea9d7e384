package vn.elmemex.app

/** Mục chưa xong. */
data class TkChuaXong(val ma: String, val ten: String, val tt: String, val han: String?, val chuyenTiep: Boolean)
