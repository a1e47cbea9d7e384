package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

/**
 * bat_dau is set at call time; da_thong_bao_ghi_am is always sent true.
 */
suspend fun hopKetQua(app: Context, ten: String, tt: JSONObject): MayChu.KetQua =
    MayChu.hop(app, "/api/hop", "POST", JSONObject()
        .put("ten", ten).put("da_thong_bao_ghi_am", true)
        .put("thong_tin", tt).put("bat_dau", TgVN.isoBayGio()))
