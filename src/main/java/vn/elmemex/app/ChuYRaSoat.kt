package vn.elmemex.app

/** Một điểm cần lưu ý khi rà soát: mã, tên, lý do và hạn (nếu có). */
data class ChuYRaSoat(val ma: String, val ten: String, val lyDo: String, val han: String?)
