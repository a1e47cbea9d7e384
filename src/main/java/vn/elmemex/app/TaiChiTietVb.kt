package vn.elmemex.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tải chi tiết các văn bản còn thiếu, lưu vào bộ đệm rồi vẽ lại nếu có văn bản mới. */
internal suspend fun ViecActivity.taiChiTietVb(can: List<String>, app: Context?) {
    var daTai = false
    for (docId in can) {
        val qua = withContext(Dispatchers.IO) { MayChu.vb(app!!, docId) }
        val o = qua.json()
        // A body with "ok": false counts as failure; a missing "ok" counts as success.
        if (qua.ok && o?.optBoolean("ok", true) != false && o != null) {
            withContext(Dispatchers.IO) { KhoDem.luu(app!!, KhoDem.vb(docId), o.toString()) }
            chiTietVb[docId] = ChiTietVb.tuJson(o); daTai = true
        } else NhatKy.d("vb", "chưa lấy được chi tiết VB $docId (${qua.ma})")
    }
    // Redraw once after the loop, only when something new was loaded.
    if (daTai) ve()
}
