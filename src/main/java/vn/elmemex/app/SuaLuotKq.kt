package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

// Sửa một lượt ghi chép của cuộc họp.
internal suspend fun KetQuaHopActivity.suaLuotKq(
    app: Context,
    l: JSONObject,
    than: JSONObject
): MayChu.KetQua =
    MayChu.hop(app, "/api/hop/$id/luot/${l.optLong("id")}", "POST", than)
