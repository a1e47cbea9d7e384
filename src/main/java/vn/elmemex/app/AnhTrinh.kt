package vn.elmemex.app

/** Một ảnh của bước trình: số thứ tự, tên, loại, đường dẫn (null nếu không có) và có phải từ tệp lệnh. */
data class AnhTrinh(val stt: Int, val ten: String, val loai: String, val url: String?, val tuTep: Boolean = false)
