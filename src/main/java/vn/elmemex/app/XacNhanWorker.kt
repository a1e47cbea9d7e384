package vn.elmemex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gửi câu trả lời "xin phép" trong nền. */
class XacNhanWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Missing input returns success, so WorkManager does not retry.
        val id = inputData.getString("id") ?: return@withContext Result.success()
        val chon = inputData.getString("chon") ?: return@withContext Result.success()
        // Read before sending. The second lookup below checks whether the request is still
        // pending.
        val nhan = KhoXacNhan.mot(ctx, id)
        // Null là đã gửi được; lỗi thì trả về chuỗi để ghi vào thông báo
        val loi = if (CaiDat.daCauHinh(ctx)) KhoXacNhan.traLoi(ctx, id, XacNhanReceiver.than(chon))
        else "Máy chưa đăng nhập"
        // Chỉ báo lỗi khi yêu cầu vẫn còn đang chờ
        if (loi != null && nhan != null && KhoXacNhan.mot(ctx, id) != null) {
            ThongBao.hienXacNhan(ctx, nhan, "Chưa gửi được: $loi — bấm lại", dangGui = false)
        }
        Result.success() // gửi lỗi vẫn success: không tự thử lại, bấm lại mới gửi.
    }
}
