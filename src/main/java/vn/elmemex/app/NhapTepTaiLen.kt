package vn.elmemex.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Thin wrapper that passes every argument unchanged, in order, to taiLenGhiAm and returns its
 * pair.
 */
suspend fun HopActivity.nhapTepTaiLen(
    app: Context,
    ten: String,
    tt: JSONObject,
    batDau: String,
    u: Uri,
    tenTep: String,
    co: Long,
    loai: String,
    tep: List<Uri>,
    vb: List<JSONObject>,
    bao: (Double, String) -> Unit,
): Pair<String, String> =
    taiLenGhiAm(app, ten, tt, batDau, u, tenTep, co, loai, tep, vb, bao)
