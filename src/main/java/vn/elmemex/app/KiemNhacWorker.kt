package vn.elmemex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Quét nhắc chạy NỀN (15 phút) — tải lời nhắc và hẹn lại lịch; có lời nhắc mới thì báo tín hiệu,
 * rồi bảo đảm dịch vụ theo dõi đang chạy. Chưa cấu hình thì bỏ qua.
 */
class KiemNhacWorker(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without configuration, no reminders are loaded and the monitoring service is not
        // started.
        if (!CaiDat.daCauHinh(applicationContext)) return@withContext Result.success()
        val duocTai = HenNhac.taiVaHen(applicationContext)
        NhatKy.d("giam-sat", "quét 15 phút: " + if (duocTai) "đã tải lời nhắc mới" else "dùng lời nhắc đã lưu")
        if (duocTai) TinHieu.bao()
        // Đảm bảo dịch vụ giám sát đang chạy.
        if (!DichVuTheoDoi.dangChay) DichVuTheoDoi.bat(applicationContext)
        Result.success()
    }
}
