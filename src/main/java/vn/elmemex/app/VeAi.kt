package vn.elmemex.app

import android.content.Context

// Tải danh sách mô hình.
suspend fun veAi(app: Context?): DsMoHinh? = KhoMoHinh.tai(app!!)
