package vn.elmemex.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Giám sát nền: quét nhắc 15 phút một lần ([KiemNhacWorker]) — tải lại lời nhắc và bật lại
 * [DichVuTheoDoi] nếu nó đã chết. Không đòi mạng: mất mạng thì worker hẹn lại từ tệp đã lưu.
 * Kèm kiểm bản mới của app 12 giờ một lần ([KiemCapNhatWorker], cần mạng).
 */
object GiamSat {

    private const val TEN_LICH = "giam-sat-15-phut"
    private const val TEN_NGAY = "giam-sat-ngay"
    private const val TEN_CAP_NHAT = "kiem-cap-nhat-12-gio"

    /** Lịch quét 15 phút (và kiểm bản mới); KEEP nên gọi lại nhiều lần không đặt lại chu kỳ. */
    fun datLich(c: Context) {
        val wm = WorkManager.getInstance(c.applicationContext)
        val yc = PeriodicWorkRequestBuilder<KiemNhacWorker>(15, TimeUnit.MINUTES).build()
        wm.enqueueUniquePeriodicWork(TEN_LICH, ExistingPeriodicWorkPolicy.KEEP, yc)
        val cn = PeriodicWorkRequestBuilder<KiemCapNhatWorker>(12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        wm.enqueueUniquePeriodicWork(TEN_CAP_NHAT, ExistingPeriodicWorkPolicy.KEEP, cn)
    }

    /** Quét một lần ngay. */
    fun kiemNgay(c: Context) {
        val yc = OneTimeWorkRequestBuilder<KiemNhacWorker>().build()
        WorkManager.getInstance(c.applicationContext)
            .enqueueUniqueWork(TEN_NGAY, ExistingWorkPolicy.REPLACE, yc)
    }

    /** Huỷ lịch quét, lần quét ngay và lịch kiểm bản mới (đăng xuất). */
    fun huy(c: Context) {
        val wm = WorkManager.getInstance(c.applicationContext)
        wm.cancelUniqueWork(TEN_LICH)
        wm.cancelUniqueWork(TEN_NGAY)
        wm.cancelUniqueWork(TEN_CAP_NHAT)
    }
}
