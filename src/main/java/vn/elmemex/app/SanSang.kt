/*
 * Builds a readiness checklist of the device conditions the assistant depends on, and opens the
 * matching settings screen for some of them. ds collects one Muc per unmet condition: login state,
 * licence warning, notifications, pending queue, exact alarms, battery optimisation, Vietnamese
 * voice, calendar sync and an optional scan status. An empty list means ready. sua takes a Loai
 * from that list, launches a settings intent, and reports whether any launch succeeded.
 */
package vn.elmemex.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Cổng sẵn sàng — liệt kê các điều kiện trên máy mà trợ lý phụ thuộc vào, viết
 *  tiếng Việt dễ hiểu. Mỗi mục có nút bấm tới đúng màn cài đặt. */
object SanSang {

    /**
     * sua handles only THONG_BAO, HEN_GIO, PIN and GIONG; every other kind returns false without
     * opening anything.
     */
    enum class Loai { CHUA_GHEP, LOI_KHOA, BAN_QUYEN, SAP_HET, THONG_BAO,
                      HANG_CHO, HEN_GIO, PIN, GIONG, LICH, QUET }

    /** [do]: mục nghiêm trọng, cần xử lý ngay. */
    data class Muc(val loai: Loai, val chu: String, val nut: String,
                   val `do`: Boolean)

    fun coThongBao(c: Context): Boolean =
        NotificationManagerCompat.from(c).areNotificationsEnabled()

    fun coHenGio(c: Context): Boolean =
        try {
            /**
             * Any exception here is treated as not granted, so the HEN_GIO item appears.
             */
            c.getSystemService(AlarmManager::class.java)
                ?.canScheduleExactAlarms() == true
        } catch (_: Exception) { false }

    fun khongToiUuPin(c: Context): Boolean =
        c.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(c.packageName) == true

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    fun coMic(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, "android.permission.RECORD_AUDIO") == 0

    /** Danh sách mục cần tới — rỗng = đủ sẵn sàng. [quet] không null: xét luôn
     *  việc máy tính quét có đang chạy không. */
    fun ds(c: Context, quet: TrangThaiQuet? = null): List<Muc> {
        val d = mutableListOf<Muc>()
        // The login and key-error items are mutually exclusive; a key error is only checked once
        // the app is configured.
        if (!CaiDat.daCauHinh(c)) {
            d += Muc(Loai.CHUA_GHEP, "Chưa đăng nhập", "Đăng nhập", true)
        } else if (CaiDat.loiXacThuc(c)) {
            d += Muc(Loai.LOI_KHOA, "Phiên đăng nhập hết hiệu lực",
                     "Đăng nhập lại", true)
        }
        // canhBao yields a text plus a severity flag. The text before " — " becomes the label,
        // while the button is chosen from keywords in the full text. For example, a text
        // containing "khoá" but not "kiểm" gets "Xem". A severe warning becomes BAN_QUYEN marked
        // urgent, otherwise SAP_HET.
        BanQuyen.canhBao(c)?.let { (ct, soc) ->
            val nn = ct.substringBefore(" — ")
            val nut = when {
                ct.contains("kiểm", ignoreCase = true) -> "Kiểm lại"
                ct.contains("khoá", ignoreCase = true) ||
                    ct.contains("đổi máy", ignoreCase = true) -> "Xem"
                else -> "Gia hạn"
            }
            d += Muc(if (soc) Loai.BAN_QUYEN else Loai.SAP_HET, nn, nut, soc)
        }
        if (!coThongBao(c)) {
            d += Muc(Loai.THONG_BAO, "Thông báo đang tắt", "Bật", true)
        }
        val cho = KhoThaoTac.dangDung(c).size
        // Pending actions are reported only when configured, so a nonzero count before login adds
        // no item.
        if (cho > 0 && CaiDat.daCauHinh(c)) {
            d += Muc(Loai.HANG_CHO, QuyTacHangCho.canhBao(cho), "Thử lại", false)
        }
        if (!coHenGio(c)) {
            d += Muc(Loai.HEN_GIO, "Chưa cho hẹn giờ chính xác", "Cấp",
                     false)
        }
        if (!khongToiUuPin(c)) {
            d += Muc(Loai.PIN, "Pin đang tối ưu hoá cho ứng dụng", "Tắt tối ưu",
                     false)
        }
        if (CaiDat.thieuGiongViet(c)) {
            d += Muc(Loai.GIONG, "Chưa có giọng đọc tiếng Việt", "Tải giọng",
                     false)
        }
        // Missing permission takes precedence over a sync error, and the error text is cut to 40
        // characters.
        if (DongBoLich.bat(c) && !LichGoogle.coQuyen(c)) {
            d += Muc(Loai.LICH, "Lịch Google thiếu quyền", "Cấp quyền", false)
        } else if (DongBoLich.bat(c) && DongBoLich.loi(c).isNotBlank()) {
            d += Muc(Loai.LICH, "Lịch Google: ${DongBoLich.loi(c).take(40)}",
                     "Xem", false)
        }
        if (quet != null) {
            val lucTs = TgVN.docIso(quet.luc)
            // A missing or unparseable timestamp counts as stale. The limit is 26 × 3,600,000 =
            // 93,600,000 ms, so a scan 27 hours ago adds the stale item.
            val qua26 = lucTs == null ||
                (System.currentTimeMillis() - lucTs) > 26 * 3600_000L
            // An error flag wins over staleness, so at most one QUET item is added.
            when {
                !quet.ok -> d += Muc(Loai.QUET, "Máy tính quét iOffice bị lỗi",
                                     "Xem", false)
                qua26    -> d += Muc(Loai.QUET,
                                     "Máy tính chưa quét iOffice hơn 26 giờ",
                                     "Xem", false)
                else -> Unit
            }
        }
        return d
    }

    /** Bấm đúng nút: mở màn cài đặt dẫn thẳng tới mục lỗi. */
    fun sua(a: Activity, loai: Loai): Boolean {
        val app = "package:${a.packageName}"
        // Launch failures return false instead of throwing, which lets the || fallbacks below try
        // the next intent.
        fun mo(it: Intent): Boolean = try { a.startActivity(it); true }
                                      catch (_: Exception) { false }
        return when (loai) {
            Loai.THONG_BAO -> mo(
                Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", a.packageName))
            Loai.HEN_GIO ->
                mo(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                          Uri.parse(app)))
            // The per-app request is tried first; only if it fails does the general
            // battery-optimisation list open.
            Loai.PIN ->
                mo(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                          Uri.parse(app))) ||
                mo(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            Loai.GIONG ->
                mo(Intent("com.android.settings.TTS_SETTINGS")) ||
                mo(Intent("android.settings.SETTINGS"))
            else -> false
        }
    }
}
