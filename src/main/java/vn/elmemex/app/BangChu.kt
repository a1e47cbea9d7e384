/*
 * Shows a reminder sentence as large text on a full-screen panel. The companion's hien vibrates,
 * then starts this activity with the sentence, title, task code and week-summary flag as extras.
 * onCreate reads those extras back and builds the layout. It adds a button to open the task or to
 * plan a new week only when that extra is set, and each button finishes the panel after launching.
 * imLang is true when the ringer is silent or on vibrate.
 */
package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/**
 * Bảng chữ toàn màn: hiện câu nhắc bằng chữ lớn thay cho đọc to, khi máy im lặng/rung hoặc
 * đang họp (QuyTacDocTo.CachDoc.BANG_CHU). Hiện cả trên màn khoá, kèm rung.
 */
class BangChu : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls let the panel appear over the lock screen and wake the display, and the flag
        // keeps it on while the panel is shown.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Missing extras become empty strings, so the blank checks below treat absent and empty
        // alike.
        val cau = intent.getStringExtra(EXTRA_CAU).orEmpty()
        val tieuDe = intent.getStringExtra(EXTRA_TIEU_DE).orEmpty()
        val maViec = intent.getStringExtra(EXTRA_MA_VIEC).orEmpty()
        val tongKetTuan = intent.getBooleanExtra(EXTRA_TONG_KET_TUAN, false)

        val goc = Ve.cot(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val d = Ve.dp(this@BangChu, 28)
            setPadding(d, d, d, d)
        }
        goc.addView(Ve.chu(this, tieuDe, 16f, R.color.faint, Ve.Phong.TIEU_DE), Ve.lp(this, duoi = 16))
        goc.addView(ScrollView(this).apply {
            // A blank sentence falls back to the title, so the large text is not left empty.
            addView(Ve.chu(this@BangChu, cau.ifBlank { tieuDe }, 30f, R.color.surface, Ve.Phong.THAN_DAM))
        }, Ve.lp(this, h = 0, nang = 1f))
        if (maViec.isNotBlank()) goc.addView(Ve.nut(this, "Mở việc $maViec", false) {
            startActivity(Intent(this, ViecActivity::class.java).putExtra(ViecActivity.EXTRA_MA, maViec))
            finish()
        }, Ve.lp(this, tren = 12))
        if (tongKetTuan) goc.addView(Ve.nut(this, "Lập kế hoạch tuần mới", false) {
            startActivity(Intent(this, TuanMoiActivity::class.java))
            finish()
        }, Ve.lp(this, tren = 12))
        goc.addView(Ve.nut(this, getString(R.string.dong), true) { finish() }, Ve.lp(this, tren = 12))
        setContentView(goc, LinearLayout.LayoutParams(-1, -1))
    }

    companion object {
        private const val EXTRA_CAU = "cau"
        private const val EXTRA_TIEU_DE = "tieu_de"
        private const val EXTRA_MA_VIEC = "ma_viec"
        private const val EXTRA_TONG_KET_TUAN = "tong_ket_tuan"

        /** Máy đang im lặng hoặc rung. */
        fun imLang(c: Context): Boolean {
            // With no audio service the device is treated as not silent.
            val am = c.getSystemService(AudioManager::class.java) ?: return false
            return am.ringerMode != AudioManager.RINGER_MODE_NORMAL
        }

        /** Mở bảng chữ và rung. [tongKetTuan]: thêm nút lập kế hoạch tuần mới. */
        fun hien(c: Context, cau: String, tieuDe: String, maViec: String, tongKetTuan: Boolean) {
            try {
                // The waveform waits 0 ms, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms;
                // -1 means no repeat. A vibration failure is only logged and the panel still
                // opens.
                c.getSystemService(VibratorManager::class.java)?.defaultVibrator
                    ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
            } catch (e: Exception) { NhatKy.d("nhac", "không rung được: ${e.message}") }
            try {
                // NEW_TASK lets a non-activity context start the panel; CLEAR_TOP clears any
                // activities above an existing panel in the task.
                c.startActivity(Intent(c, BangChu::class.java)
                    .putExtra(EXTRA_CAU, cau).putExtra(EXTRA_TIEU_DE, tieuDe)
                    .putExtra(EXTRA_MA_VIEC, maViec).putExtra(EXTRA_TONG_KET_TUAN, tongKetTuan)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } catch (e: Exception) {
                NhatKy.w("nhac", "không mở được bảng chữ", e)
            }
        }
    }
}
