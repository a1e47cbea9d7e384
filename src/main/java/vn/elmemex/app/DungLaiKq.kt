package vn.elmemex.app

import android.content.Context

import org.json.JSONObject

/**
 * Empty body asks for a full rebuild, unlike chi_dung in dungDocxKq.
 */
internal suspend fun KetQuaHopActivity.dungLaiKq(app: Context) =
    MayChu.hop(app, "/api/hop/$id/dung-lai", "POST", JSONObject())
