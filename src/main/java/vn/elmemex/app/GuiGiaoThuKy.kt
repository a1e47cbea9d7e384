package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Xếp thao tác vào hàng đợi cho Thư ký và báo "đã giao". */
internal suspend fun guiGiaoThuKy(moTa: String, yeuCau: String, loai: String?, app: Context, t: ThaoTac) {
    // Suspends until queued; if xep throws, no log or toast follows.
    withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, t) }
    // Logs at most 80 characters of yeuCau.
    NhatKy.i("lenh", "giao thư ký $moTa: ${yeuCau.take(80)}${if (loai != null) " ($loai)" else ""}")
    Toast.makeText(app, "Đã giao thư ký — tự gửi khi có mạng, theo dõi ở thẻ Thư ký", Toast.LENGTH_LONG).show()
}
