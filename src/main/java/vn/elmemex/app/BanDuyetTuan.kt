package vn.elmemex.app

/** Bản đã duyệt của danh sách tuần mới: các dòng, lúc duyệt và người duyệt. */
data class BanDuyetTuan(val dong: List<DongDuyet>, val luc: String, val boi: String)
