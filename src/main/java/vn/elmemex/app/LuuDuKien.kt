package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun HopActivity.taoCuocHopDuKien(
    app: Context, dk: JSONObject, b: JSONObject,
) {
    val qua = withContext(Dispatchers.IO) {
        MayChu.hop(app, "/api/hop/${chuoi(dk, "id")}", "POST", b)
    }
    val dkMoi = qua.json()?.optJSONObject("hop")
    // An ok reply without a "hop" object also counts as a failed save, so duKien is never set to
    // null.
    if (!qua.ok || dkMoi == null) {
        Toast.makeText(app, "Chưa lưu được: " + GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
        return
    }
    // Keep the server's copy as the current record.
    duKien = dkMoi
    Toast.makeText(app, "Đã lưu thông tin cuộc họp", Toast.LENGTH_SHORT).show()
    TinHieu.bao()
    // Redraw only in prep mode.
    if (cheDo == "chuan_bi") veChuanBi(true)
}
