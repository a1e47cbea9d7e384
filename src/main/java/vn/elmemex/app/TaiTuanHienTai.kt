package vn.elmemex.app

import android.content.Context

/** Tải tuần hiện tại, lưu cache khi thành công. */
internal suspend fun taiTuanHienTai(app: Context): MayChu.KetQua =
    MayChu.tuanHienTai(app).also { r ->
        r.json()?.let { if (r.ok) KhoDem.luu(app, "tuan_hien_tai", it.toString()) }
    }
