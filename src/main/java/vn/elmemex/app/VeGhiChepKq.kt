package vn.elmemex.app

import android.content.Context

// Tải các lượt ghi chép của cuộc họp.
internal suspend fun KetQuaHopActivity.veGhiChepKq(app: Context): MayChu.KetQua =
    MayChu.hop(app, "/api/hop/$id/luot")
