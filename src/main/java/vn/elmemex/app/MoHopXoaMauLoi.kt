package vn.elmemex.app

import android.content.Context

/** Xóa mẫu (chạy trong IO). null = OK, khác null = lỗi. */
internal suspend fun moHopXoaMauLoi(app: Context?, m: MauLenh) = KhoMauLenh.xoa(app!!, m)
