package vn.elmemex.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Khởi động / cập nhật app / cấp lại quyền hẹn / đổi giờ / đổi múi giờ → hẹn lại mọi lời nhắc,
 * lịch BanQuyen và lịch GiamSat; đã cấu hình thì bật DichVuTheoDoi. */
class KhoiDongReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val action = intent.action ?: return
        val hop = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        // Any other action is ignored, so nothing is rescheduled for it.
        if (!hop) return

        val app = c.applicationContext
        NhatKy.i("khoi-dong", "hẹn lại lời nhắc (${action.substringAfterLast('.')})")
        // goAsync keeps the broadcast alive while the thread runs; finish in finally ends it even
        // after an error.
        val chot = goAsync()
        Thread({
            try {
                HenNhac.henLaiTuTep(app)
                BanQuyen.datLich(app)
                if (CaiDat.daCauHinh(app)) {
                    GiamSat.datLich(app)
                    GiamSat.kiemNgay(app)
                }
            } catch (e: Exception) {
                NhatKy.e("khoi-dong", "hẹn lại lỗi", e)
            } finally {
                try { chot.finish() } catch (_: Exception) {}
            }
        }, "khoi-dong").start()
        // This runs on the receiver's thread right away and does not wait for the rescheduling
        // thread.
        if (CaiDat.daCauHinh(app)) {
            DichVuTheoDoi.bat(app)
        }
    }
}
