package vn.elmemex.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Xếp thao tác hỏi-đáp cho worker đồng bộ, ghi nhật ký rồi báo người dùng. `lenhLamTiep` = null
 * nghĩa là giao cho thư ký thay vì làm tiếp một lệnh có sẵn.
 */
private suspend fun thongBaoLamTiepLenh(
    lenhLamTiep: LenhXuLy?, ma: String, yc: String,
    app: Context, t: ThaoTac
) {
    // The operation is queued before logging or toasting, so neither happens if xep throws.
    withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, t) }
    // Only the first 80 characters of the request reach the log.
    NhatKy.i("lenh", "hỏi đáp → ${if (lenhLamTiep != null) "làm tiếp lệnh ${lenhLamTiep.id}" else "giao thư ký"} việc $ma: ${yc.take(80)}")
    Toast.makeText(app,
        if (lenhLamTiep != null) "Đã gửi thêm yêu cầu — thư ký làm tiếp sau bước đang soạn"
        else "Đã giao thư ký — tự gửi khi có mạng, theo dõi ở thẻ Thư ký",
        Toast.LENGTH_LONG).show()
}
