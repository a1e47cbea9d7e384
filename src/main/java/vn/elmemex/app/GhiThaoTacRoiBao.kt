package vn.elmemex.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Xếp một thao tác cho worker đồng bộ rồi báo người dùng.
 */
private suspend fun ghiThaoTacRoiBao(app: Context, t: ThaoTac) {
    // Queueing runs on the IO dispatcher, and the toast shows only after xep returns, back on the
    // caller's dispatcher.
    withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, t) }
    Toast.makeText(app, "Đã ghi — tự gửi lên máy chủ khi có mạng", Toast.LENGTH_SHORT).show()
}
