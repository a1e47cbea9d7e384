package vn.elmemex.app

import android.content.Context

// Tải — /api/hop/<id> với phương thức mặc định.
internal suspend fun suaHopKetQuaTai(app: Context?, activity: SuaHopActivity): MayChu.KetQua =
    MayChu.hop(app!!, "/api/hop/" + activity.id)
