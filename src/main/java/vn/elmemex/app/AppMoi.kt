package vn.elmemex.app

/** Bản app mới máy chủ báo: mã bản, tên bản, ghi chú và lúc phát hành. */
data class AppMoi(val versionCode: Int, val versionName: String, val ghiChu: String, val luc: String?)
