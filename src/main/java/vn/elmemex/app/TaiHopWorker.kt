package vn.elmemex.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Bấm chuông: gửi hàng chờ qua [TaiHop]; chưa sạch thì thử lại. */
class TaiHopWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    /**
     * A retry is delayed with exponential backoff from 30 seconds: 30 s, then 60 s, then 120 s,
     * and so on.
     */
    override suspend fun doWork(): Result =
        if (TaiHop.guiHet(applicationContext)) Result.success() else Result.retry()

    companion object {
        /** UNIQUE + REPLACE: đang chờ thì thay bằng lần mới nhất. Chỉ chạy khi có mạng. */
        fun xep(c: Context) {
            val req = OneTimeWorkRequest.Builder(TaiHopWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any work already under "tai_hop", including a run in progress.
            WorkManager.getInstance(c).enqueueUniqueWork("tai_hop", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
