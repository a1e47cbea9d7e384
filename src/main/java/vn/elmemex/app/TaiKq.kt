package vn.elmemex.app

import android.content.Context

// Tải dữ liệu kết quả của cuộc họp.
internal suspend fun KetQuaHopActivity.taiKq(app: Context): MayChu.KetQua =
    MayChu.hop(app, "/api/hop/$id")
