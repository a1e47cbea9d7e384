package vn.elmemex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Chạy đồng bộ lịch nền; lỗi chỉ ghi nhật ký, worker luôn báo thành công. */
class DongBoLichWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // A thrown exception and a non-null result from chay are both logged as unfinished.
        val loi = try {
            DongBoLich.chay(applicationContext)
        } catch (e: Exception) {
            NhatKy.w("lich", "worker lịch lỗi", e)
            "lỗi"
        }
        if (loi != null) NhatKy.d("lich", "đồng bộ lịch chưa xong: $loi")
        // The signal is always sent and success always returned, so WorkManager never retries a
        // failed sync.
        TinHieu.bao()
        ListenableWorker.Result.success()
    }
}
