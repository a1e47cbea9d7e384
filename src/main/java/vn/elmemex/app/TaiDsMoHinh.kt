package vn.elmemex.app

import android.content.Context

/** Nạp danh sách mô hình qua KhoMoHinh. */
internal fun taiDsMoHinh(app: Context): DsMoHinh? = KhoMoHinh.tai(app)
