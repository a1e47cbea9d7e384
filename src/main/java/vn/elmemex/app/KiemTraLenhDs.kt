package vn.elmemex.app

import android.content.Context

/** Tải lại danh sách lệnh nếu được hỗ trợ và lần tải trước đã quá 60 giây. */
internal suspend fun kiemTraLenhDs(app: Context) {
    if (KhoLenh.khongHoTro(app)) return
    val nay = System.currentTimeMillis()
    // Reloads only when more than 60,000 ms have passed; a negative difference skips it.
    if (nay - KhoLenh.lanTaiDs(app) > 60_000L) KhoLenh.taiDs(app)
}
