package vn.elmemex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Công việc NỀN kiểm bản quyền.
 */
class KiemBanQuyenWorker(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // An exception becomes the text "lỗi", which never starts with the offline prefix, so the
        // run ends in success.
        val loi = try {
            BanQuyen.kiem(applicationContext)
        } catch (e: Exception) {
            NhatKy.w("ban-quyen", "kiểm nền lỗi", e)
            "lỗi"
        }
        // Chỉ thử lại khi lượt kiểm này CHƯA thành công (lanKiemOk < lanKiem) VÀ không kết nối được,
        // tối đa 3 lần thử.
        val offline = loi != null &&
            BanQuyen.lanKiemOk(applicationContext) < BanQuyen.lanKiem(applicationContext) &&
            loi.startsWith("Không kết nối")
        // Attempts 0, 1 and 2 may retry, so the fourth run always ends in success.
        if (offline && runAttemptCount < 3) Result.retry() else Result.success()
    }
}
