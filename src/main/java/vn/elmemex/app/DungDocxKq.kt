package vn.elmemex.app

import android.content.Context

import org.json.JSONObject

/**
 * Same dung-lai endpoint as dungLaiKq; chi_dung true requests only the .docx rebuild.
 */
internal suspend fun KetQuaHopActivity.dungDocxKq(app: Context) =
    MayChu.hop(app, "/api/hop/$id/dung-lai", "POST", JSONObject().put("chi_dung", true))
