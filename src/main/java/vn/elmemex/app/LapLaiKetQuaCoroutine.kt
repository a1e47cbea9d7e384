package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lập lại gợi ý tuần (gửi thân JSON rỗng) qua [MayChu.lapGoiYTuan]. */
suspend fun lapLaiKetQua(app: Context?): MayChu.KetQua =
    withContext(Dispatchers.IO) {
        // app!! throws NullPointerException on the IO dispatcher when the context is null.
        MayChu.lapGoiYTuan(app!!, JSONObject())
    }
