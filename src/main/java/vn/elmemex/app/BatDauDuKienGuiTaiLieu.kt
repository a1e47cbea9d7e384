package vn.elmemex.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject

internal suspend fun HopActivity.guiTaiLieuDuKien(
    app: Context, dkId: String, mang: List<Uri>, vb: List<JSONObject>,
) {
    guiTaiLieu(app, dkId, mang, vb)
}
