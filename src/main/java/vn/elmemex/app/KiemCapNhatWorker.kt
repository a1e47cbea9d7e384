package vn.elmemex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kiểm bản mới của app NỀN. */
class KiemCapNhatWorker(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            CapNhatApp.kiemNen(applicationContext)
        } catch (e: Exception) {
            // Lỗi → ghi nhật ký + vẫn báo thành công.
            NhatKy.w("cap-nhat", "kiểm bản mới lỗi", e)
        }
        // Always success, so WorkManager never retries a failed check; the failure appears only in
        // the log.
        Result.success()
    }
}
