package vn.elmemex.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject

suspend fun HopActivity.taoVaGhiTaiLieu(
    app: Context,
    id: String,
    tep: List<Uri>,
    vb: List<JSONObject>,
) {
    // Passes straight to guiTaiLieu, with the files and text items unchanged.
    guiTaiLieu(app, id, tep, vb)
}
