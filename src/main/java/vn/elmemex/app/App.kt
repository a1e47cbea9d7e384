package vn.elmemex.app

import android.content.Context

/** Ngữ cảnh ứng dụng, UngDung gán khi khởi động; dùng khi fragment đã rời màn hình. */
object App {
    @Volatile
    var ctx: Context? = null
}
