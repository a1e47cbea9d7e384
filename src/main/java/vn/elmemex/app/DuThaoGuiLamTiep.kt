package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gửi thêm yêu cầu làm tiếp: xếp thao tác vào hàng đợi đồng bộ rồi xoá ô nhập. */
private suspend fun DuThaoActivity.duThaoGuiLamTiep(
    app: Context,
    l: LenhXuLy,
    y: String,
    t: ThaoTac,
) {
    // Queued on IO first; if this throws, the input is not cleared.
    withContext(Dispatchers.IO) { duThaoGuiLamTiepXep(app, t) }
    // Only the first 80 characters of the request are logged.
    NhatKy.i(
        "lenh",
        "gửi thêm yêu cầu lệnh ${l.id}: ${y.take(80)}",
    )
    edLamTiep.setText("")
    ve()
    Toast.makeText(
        this,
        "Đã gửi — thư ký làm tiếp sau khi soạn xong (tự gửi khi có mạng)",
        Toast.LENGTH_LONG,
    ).show()
}
