package vn.elmemex.app

import android.content.Context

internal suspend fun HopActivity.moDuKienHop(app: Context, dkId: String): MayChu.KetQua =
    MayChu.hop(app, "/api/hop/$dkId")
