package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

/**
 * No dispatcher switch here, so the caller chooses which thread runs the request.
 */
internal suspend fun HopActivity.batDau(app: Context, dkId: String, tt: JSONObject): MayChu.KetQua =
    MayChu.hop(app, "/api/hop/$dkId/bat-dau", "POST", QuyTacLichHop.thanBatDau(tt))
