package vn.elmemex.app

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Dịch vụ nền foreground giữ long-poll tới máy chủ. Khi máy chủ báo mốc
 * thay đổi thì tải lại lời nhắc qua [HenNhac.taiVaHen] và hẹn đồng bộ.
 */
class DichVuTheoDoi : Service() {

    /**
     * With SupervisorJob, a failure in the channel job does not cancel the polling job, and the
     * reverse holds too.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var viec: Job? = null
    private var viecKenh: Job? = null
    private var daDangKyMan = false

    /** Đang ở chế độ nghỉ thêm (màn tắt)? Để nhật ký chỉ ghi khi trạng thái đổi. */
    private var dangThua = false

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        // The flag is set before going foreground. The failure path resets it, and both bat and
        // onStartCommand depend on its value.
        dangChay = true
        try {
            val gt = ThongBao.thongBaoTheoDoi(this)
            // From API 34 a foreground service must pass its type, and it must match the manifest
            // declaration.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(
                    ThongBao.ID_THEO_DOI, gt,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(ThongBao.ID_THEO_DOI, gt)
            }
        } catch (e: Exception) {
            // Không lên foreground được thì dừng dịch vụ thay vì làm sập app.
            NhatKy.e(
                "dich-vu",
                "không lên foreground được — dừng dịch vụ (báo thức và quét 15 phút vẫn chạy)", e
            )
            dangChay = false
            stopSelf()
            return
        }
        // Nghe màn hình SÁNG để đánh thức vòng chờ đang nghỉ. Đăng ký động vì
        // receiver tĩnh không nhận được SCREEN_ON.
        try {
            ContextCompat.registerReceiver(
                this, nhanMan, IntentFilter(Intent.ACTION_SCREEN_ON),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            daDangKyMan = true
        } catch (e: Exception) {
            NhatKy.w("dich-vu", "không đăng ký được nghe màn hình sáng", e)
        }
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // dangChay is false here when onCreate could not go foreground. START_NOT_STICKY keeps the
        // system from recreating a service that would fail again.
        if (!CaiDat.daCauHinh(this) || !dangChay || BanQuyen.dungDongBo(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        // onStartCommand runs on every start request. These checks keep a second loop from
        // starting while one is still active.
        if (viec?.isActive != true) {
            viec = scope.launch { vong() }
            NhatKy.i("dich-vu", "dịch vụ nền theo dõi bắt đầu")
        }
        // Kênh A-Word chạy trong cùng dịch vụ này, chung scope.
        if (viecKenh?.isActive != true) {
            viecKenh = scope.launch { KenhAWord.vong(this@DichVuTheoDoi, scope) }
        }
        return START_STICKY
    }

    private suspend fun vong() {
        var moc = CaiDat.mocThayDoi(this)
        // Hẹn lại lời nhắc ngay khi dịch vụ bắt đầu.
        HenNhac.taiVaHen(this)
        // Xếp lại các việc đồng bộ còn đang chờ.
        DongBoOpWorker.xepLaiConCho(this)
        // Theo dõi tiếp các lượt quét iOffice còn dở (tiến trình vừa khởi động lại).
        if (KhoQuet.conTheoDoi(this)) KhoQuet.theoDoi(this)
        KhoKiemIOffice.TAT_CA_KHO.forEach { it.theoDoi(this) }
        var matKetNoi = false
        var cho = 5_000L
        while (scope.isActive) {
            if (!CaiDat.daCauHinh(this)) { NhatKy.i("dich-vu", "chưa ghép máy — dừng dịch vụ"); stopSelf(); return }
            if (BanQuyen.dungDongBo(this)) { NhatKy.i("dich-vu", "hết bản quyền — dừng long-poll"); stopSelf(); return }
            val lucGoi = System.currentTimeMillis()
            val dap = MayChu.choThayDoi(this, moc)
            // The long poll can return after onDestroy cancelled the scope. Checking here stops a
            // stale reply from saving a mark or rescheduling.
            if (!scope.isActive) break
            if (dap == null) {
                if (!matKetNoi) {
                    matKetNoi = true
                    // Chỉ ghi một lần khi mất kết nối.
                    NhatKy.w("dich-vu", "mất kết nối máy chủ — lùi nhịp dần tới 60s")
                }
                // Lùi nhịp: gấp đôi mỗi lần, tối đa 60s; lỗi xác thực thì chờ 5 phút.
                val lui = if (CaiDat.loiXacThuc(this)) 300_000L else cho
                delay(lui)
                // The wait doubles only while failures continue: 5s, 10s, 20s, 40s, then 60s from
                // then on. It doubles on the auth-error path too.
                cho = (cho * 2).coerceAtMost(60_000L)
                continue
            }
            if (matKetNoi) {
                matKetNoi = false
                NhatKy.i("dich-vu", "kết nối lại được")
                ThongBao.capNhatTheoDoi(this)
            }
            if (dap.thayDoi || dap.moc != moc) {
                NhatKy.i("dich-vu", "máy chủ báo thay đổi (mốc $moc → ${dap.moc}) — tải lại lời nhắc")
                moc = dap.moc
                // The mark is saved before reloading, so a restarted service resumes polling from
                // it.
                CaiDat.datMocThayDoi(this, moc)
                HenNhac.taiVaHen(this)
                DongBoLich.henNgay(this)
                TinHieu.bao()
            }
            // A successful reply resets the wait, so the next outage starts again from 5s.
            cho = 5_000L
            // Máy chủ xin chờ thì chờ (tối đa 60s); trả về quá nhanh thì nghỉ tối thiểu 1s.
            if (dap.choLai > 0) delay(dap.choLai.coerceAtMost(60_000L))
            else if (System.currentTimeMillis() - lucGoi < 1_000L) delay(1_000)
            // Màn tắt thì nghỉ thêm trước kết nối kế.
            val nghi = nghiThem(this, false)
            val thua = nghi > 0
            if (thua != dangThua) {
                dangThua = thua
                // Chỉ ghi khi trạng thái đổi.
                NhatKy.d(
                    "dich-vu",
                    if (thua) "màn tắt — nghỉ thêm ${nghi / 1000}s mỗi lượt" else "màn sáng — nhịp thường"
                )
            }
            // Nghỉ theo `nghi`, tỉnh sớm khi màn hình bật sáng; `nghi` = 0 thì đi tiếp ngay.
            nghiToiKhiSang(nghi)
        }
    }


    private val nhanMan = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action != Intent.ACTION_SCREEN_ON) return
            // A StateFlow drops a value equal to the current one. Incrementing gives every
            // screen-on a new value, so each one wakes the waiter.
            lanSang.value = lanSang.value + 1 // bật là tăng → Flow đổi → vòng chờ tỉnh dậy
        }
    }

    override fun onDestroy() {
        // The flag is cleared first so bat can start a new instance once this one is gone.
        dangChay = false
        if (daDangKyMan) {
            try { unregisterReceiver(nhanMan) } catch (_: Exception) {}
            daDangKyMan = false
        }
        MayChu.dongNen()
        scope.cancel()
        NhatKy.i("dich-vu", "dịch vụ nền theo dõi dừng")
        super.onDestroy()
    }

    /**
     * Returning null means the service cannot be bound. It only runs through start requests.
     */
    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        /** Dịch vụ còn sống không. [@Volatile] vì đọc từ luồng khác. */
        @Volatile
        var dangChay: Boolean = false
            private set

        /** Khởi động dịch vụ nền theo dõi. Bỏ qua nếu chưa ghép máy, đang chạy
         *  hoặc hết bản quyền. */
        fun bat(c: Context) {
            val ctx = c.applicationContext
            if (!CaiDat.daCauHinh(ctx) || dangChay) return
            if (BanQuyen.dungDongBo(ctx)) {
                NhatKy.d("dich-vu", "hết bản quyền — không bật dịch vụ nền")
                return
            }
            // Khởi động từ nền có thể bị hệ thống chặn — chỉ ghi nhật ký, không làm sập app.
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, DichVuTheoDoi::class.java))
            } catch (e: Exception) {
                NhatKy.w("dich-vu", "không khởi động được dịch vụ nền (${e.javaClass.simpleName})")
            }
        }

        /** Dừng dịch vụ nền. */
        fun tat(c: Context) {
            val ctx = c.applicationContext
            try { ctx.stopService(Intent(ctx, DichVuTheoDoi::class.java)) } catch (_: Exception) {}
        }

        /**
         * Bao nhiêu ms nghỉ THÊM trước kết nối kế, theo trạng thái màn hình và
         * tiết kiệm pin; quyết định nằm ở [QuyTacNhip]. Không lấy được
         * PowerManager hoặc có lỗi thì trả 0.
         */
        fun nghiThem(c: Context, kenh: Boolean): Long {
            return try {
                // This return leaves nghiThem with 0, the same as the catch branch.
                val pm = c.getSystemService(PowerManager::class.java) ?: return 0L
                QuyTacNhip.nghiThem(
                    pm.isInteractive,
                    pm.isPowerSaveMode || pm.isDeviceIdleMode,
                    kenh
                )
            } catch (_: Exception) {
                0L
            }
        }

        /** Số lần màn hình bật sáng; mỗi lần đổi giá trị sẽ đánh thức [nghiToiKhiSang]. */
        internal val lanSang = MutableStateFlow(0L)

        /**
         * Nghỉ tối đa [ms], dậy sớm ngay khi màn hình bật sáng.
         */
        suspend fun nghiToiKhiSang(ms: Long) {
            if (ms <= 0L) return
            // The counter is read before waiting. If the screen comes on between this read and the
            // wait, the value already differs, so first returns at once and the wake is not lost.
            val gac = lanSang.value
            // On timeout withTimeoutOrNull returns null instead of throwing. Both outcomes just
            // end the rest, so the result is ignored.
            withTimeoutOrNull(ms) { lanSang.first { it != gac } }
        }
    }
}
