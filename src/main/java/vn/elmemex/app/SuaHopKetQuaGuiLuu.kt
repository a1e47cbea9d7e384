package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

// Lưu — POST /api/hop/<id> với nội dung b.
internal suspend fun suaHopKetQuaGuiLuu(app: Context?, activity: SuaHopActivity, b: JSONObject): MayChu.KetQua =
    MayChu.hop(app!!, "/api/hop/" + activity.id, "POST", b)
