package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Lưu lượt đã sửa rồi vẽ lại khi đang ở tab ghi chép.
internal suspend fun KetQuaHopActivity.luuSuaLuot(
    app: Context,
    l: JSONObject,
    than: JSONObject
) {
    // The request runs on IO; the Toasts and ve() below run back on the caller's context.
    val qua = withContext(Dispatchers.IO) { suaLuotKq(app, l, than) }
    if (!qua.ok) {
        Toast.makeText(app, GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
        return
    }
    Toast.makeText(
        app,
        "Đã lưu. Bấm \"Dựng lại\" để cập nhật tóm tắt và biên bản.",
        Toast.LENGTH_LONG
    ).show()
    // Redraw only when the ghi_chep tab is showing.
    if (tab == "ghi_chep") ve()
}
