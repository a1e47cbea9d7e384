package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Thêm các việc đã chọn thành việc cá nhân rồi báo số việc đã thêm.
internal suspend fun themViec(
    app: Context,
    ds: List<JSONObject>,
    tenHop: String,
    tenGoi: String
) {
    withContext(Dispatchers.IO) { themViecTuDs(ds, tenHop, app, tenGoi) }
    // Reports ds.size once every item is queued; an empty list still shows 0.
    Toast.makeText(app, "Đã thêm ${ds.size} việc", Toast.LENGTH_LONG).show()
}
