package vn.elmemex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong
import vn.elmemex.stubs.datMayTinh

/** Chờ, tìm chữ, bấm hộp thoại, nói vào micro, bộ đọc — dùng chung cho các bài thử Thư ký. */
internal object ThuKyTro {
    /** Chờ [xong] đúng, vừa chờ vừa chạy looper chính (việc mạng chạy trên luồng thật). */
    fun doi(giay: Int = 10, xong: () -> Boolean) {
        val het = System.currentTimeMillis() + giay * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (xong()) return
            if (System.currentTimeMillis() > het) throw AssertionError("hết giờ chờ")
            Thread.sleep(30)
        }
    }

    fun chu(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { chu(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> timKieu(v: View, kieu: Class<T>, dk: (T) -> Boolean = { true }): T? = when {
        kieu.isInstance(v) && v.isShown && dk(kieu.cast(v)) -> kieu.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { timKieu(v.getChildAt(it), kieu, dk) }
        else -> null
    }

    /** View chữ đang hiện có đúng chữ [dau], không có thì chữ bắt đầu bằng [dau]. */
    fun tim(v: View, dau: String): TextView? = timKieu(v, TextView::class.java) { "${it.text}" == dau }
        ?: timKieu(v, TextView::class.java) { "${it.text}".startsWith(dau) }

    /** Chạm vào chữ [dau]: việc bấm thuộc view bấm được gần nhất chứa nó. */
    fun bam(v: View, dau: String) {
        doi { tim(v, dau) != null }
        var x: View = tim(v, dau)!!
        while (!x.isClickable && x.parent is View) x = x.parent as View
        x.performClick()
    }

    fun hop(): Dialog = ShadowDialog.getLatestDialog()
    fun chuHop(): List<String> = chu(hop().window!!.decorView)
    fun bamHop(dau: String) = bam(hop().window!!.decorView, dau)
    fun nutHop(nut: Int) { (hop() as AlertDialog).getButton(nut).performClick(); doi { true } }

    fun mo(a: Activity): Activity {
        val y: Intent = shadowOf(a).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(y.component!!.className) as Class<Activity>, y).setup().get()
    }

    /** Máy có bộ nhận dạng giọng nói và app có quyền micro. */
    fun choNghe() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ten = ComponentName("com.google.android.tts", "NhanDang")
        shadowOf(app.packageManager).addServiceIfNotPresent(ten)
        shadowOf(app.packageManager).addIntentFilterForService(ten, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** Người dùng nói [cau] vào bộ nhận dạng đang nghe. */
    fun noi(cau: String) {
        doi { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(cau)) })
    }

    /** Bộ đọc của DocTo; Robolectric không tự báo khởi tạo xong nên báo thay máy. */
    fun boDoc(): ShadowTextToSpeech? {
        val t = DocTo::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as? TextToSpeech ?: return null
        val sh = shadowOf(t)
        if (sh.utteranceProgressListener == null) sh.onInitListener.onInit(TextToSpeech.SUCCESS)
        return sh
    }

    /** Chạy looper chính từng việc một tới khi DocTo nói câu mới; trả câu đó khi lời đọc còn dở. */
    fun doiNoi(daNoi: Int): ShadowTextToSpeech {
        val het = System.currentTimeMillis() + 10_000L
        while (true) {
            boDoc()?.takeIf { it.spokenTextList.size > daNoi }?.let { return it }
            if (System.currentTimeMillis() > het) throw AssertionError("DocTo chưa nói")
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(5)
        }
    }

    fun soCauDaNoi() = boDoc()?.spokenTextList?.size ?: 0

    fun daNhan(s: MayChuGia, duong: String, chua: String = "") =
        s.nhan.any { it.duong.startsWith(duong) && it.than.contains(chua) }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class ThuKyHoiDapTest {
    @After fun ket() = MoiTruong.ket()

    private lateinit var s: MayChuGia

    private fun moHoiDap(mayTinhBat: Boolean = true): HoiDapActivity {
        s = MoiTruong.batDau()
        s.datMayTinh(mayTinhBat)
        // Kho hỏi đáp là object: bỏ các cuộc hỏi của bài thử trước (như app mới cài).
        KhoHoiDap.xoaHet(RuntimeEnvironment.getApplication())
        val m = ThuKyTro.main()
        m.findViewById<View>(R.id.btnHoiThuKy).performClick()
        return ThuKyTro.mo(m) as HoiDapActivity
    }

    private fun HoiDapActivity.ds() = findViewById<View>(R.id.dsLuot)

    private fun HoiDapActivity.go(cau: String) {
        findViewById<EditText>(R.id.edHoi).setText(cau)
        findViewById<View>(R.id.btnGui).performClick()
    }

    @Test fun goCauHoiThayTraLoiTrichDanVaDeXuat() {
        val hd = moHoiDap()
        hd.go("Báo cáo nhiệm vụ quý đến đâu?")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "THƯ KÝ") != null }
        val chu = ThuKyTro.chu(hd.ds())
        assertTrue(chu.any { it.startsWith("Có 1 việc liên quan") && "V101" in it })
        assertTrue("V101 · Báo cáo kết quả thực hiện nhiệm vụ quý" in chu)
        assertTrue("Đánh dấu xong V101" in chu)
        assertTrue(ThuKyTro.daNhan(s, "/api/hoi", "Báo cáo nhiệm vụ quý đến đâu?"))
    }

    @Test fun hoiViecKhacKhiDangMoGiuQuaXoayMay() {
        s = MoiTruong.batDau()
        val m = ThuKyTro.main()
        m.findViewById<View>(R.id.btnHoiThuKy).performClick()
        val c = Robolectric.buildActivity(HoiDapActivity::class.java, shadowOf(m).nextStartedActivity).setup()
        // Màn đang mở, người dùng hỏi về một việc: intent mới, rồi xoay máy.
        HoiDapActivity.mo(m, PhamViHoi.viec("V101"), "Báo cáo quý")
        c.newIntent(shadowOf(m).nextStartedActivity)
        // Xoay máy: hệ thống dựng lại màn từ intent mà màn đang giữ.
        val hd = Robolectric.buildActivity(HoiDapActivity::class.java, c.get().intent).setup().get()
        assertEquals("Về việc V101 · Báo cáo quý", "${hd.findViewById<TextView>(R.id.tvPhamVi).text}")
    }

    @Test fun loiLucRoiManHienKhiQuayLai() {
        s = MoiTruong.batDau()
        KhoHoiDap.xoaHet(RuntimeEnvironment.getApplication())
        val m = ThuKyTro.main()
        // Hỏi về một việc mà máy chủ không còn: câu hỏi đầu của cuộc mới bị báo lỗi.
        HoiDapActivity.mo(m, PhamViHoi.viec("V999"))
        val c = Robolectric.buildActivity(HoiDapActivity::class.java, shadowOf(m).nextStartedActivity).setup()
        c.get().go("Việc này đến đâu?")
        // Người dùng rời màn trong lúc chờ, lỗi về khi màn đã khuất.
        c.pause().stop()
        val h = KhoHoiDap.lay(c.get(), PhamViHoi.viec("V999"))
        ThuKyTro.doi { h.luot.lastOrNull()?.trangThai == "loi" }
        c.restart().resume()
        assertTrue(ThuKyTro.tim(c.get().ds(), "Gửi lại") != null)
    }

    @Test fun noiCauHoiThayVaNgheTraLoi() {
        val hd = moHoiDap()
        ThuKyTro.choNghe()
        val daNoi = ThuKyTro.soCauDaNoi()
        hd.findViewById<View>(R.id.btnMic).performClick()
        ThuKyTro.noi("Việc nào đang quá hạn?")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "THƯ KÝ") != null }
        assertTrue(ThuKyTro.chu(hd.ds()).any { it.startsWith("Có 1 việc liên quan") && "V103" in it })
        // Hỏi bằng giọng nói thì trả lời được đọc to.
        assertTrue(ThuKyTro.doiNoi(daNoi).spokenTextList.last().contains("V103"))
    }

    @Test fun ngheTraLoiRoiDung() {
        val hd = moHoiDap()
        hd.go("Báo cáo nhiệm vụ quý đến đâu?")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "Nghe") != null }
        val daNoi = ThuKyTro.soCauDaNoi()
        ThuKyTro.tim(hd.ds(), "Nghe")!!.performClick()
        val doc = ThuKyTro.doiNoi(daNoi)
        assertTrue(doc.spokenTextList.last().contains("Báo cáo kết quả thực hiện nhiệm vụ quý"))
        ThuKyTro.tim(hd.ds(), "Dừng")!!.performClick()
        assertTrue(doc.isStopped)
        assertTrue(ThuKyTro.tim(hd.ds(), "Nghe") != null)
    }

    @Test fun goiYHoiNgayRoiLamDeXuat() {
        val hd = moHoiDap()
        // Gợi ý của máy chủ thay gợi ý mặc định; chạm là hỏi luôn.
        ThuKyTro.bam(hd.findViewById(R.id.hangGoiY), "Việc «Trả lời kiến nghị")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "Đánh dấu xong V103") != null }
        ThuKyTro.bam(hd.ds(), "Đánh dấu xong V103")
        ThuKyTro.doi { ShadowDialog.getLatestDialog()?.isShowing == true }
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/viec/V103/thao-tac", "xong_viec") }
        assertTrue(ThuKyTro.tim(hd.ds(), "Đã gửi: Đánh dấu xong V103") != null)
    }

    @Test fun cuocMoiXoaHoiThoai() {
        val hd = moHoiDap()
        hd.go("Việc nào hạn hôm nay?")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "THƯ KÝ") != null }
        val htId = synchronized(s.k) { s.d.getJSONObject("hoi_thoai").keys().next() }
        assertTrue(hd.getSharedPreferences("hoi_dap", 0).all.values.any { "$it".contains(htId) })
        hd.findViewById<View>(R.id.btnCuocMoi).performClick()
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/hoi/hoi-thoai/$htId") }
        assertFalse(ThuKyTro.chu(hd.ds()).any { it.startsWith("THƯ KÝ") })
        assertFalse(hd.getSharedPreferences("hoi_dap", 0).all.values.any { "$it".contains(htId) })
    }

    @Test fun traLoiMuonQuaKenhVeLai() {
        val hd = moHoiDap(mayTinhBat = false)
        hd.go("Báo cáo nhiệm vụ quý đến đâu?")
        ThuKyTro.doi { ThuKyTro.tim(hd.ds(), "Máy tính đang tắt") != null }
        // Kênh của app chạy trong dịch vụ nền (bật sau khi ghép máy).
        DichVuTheoDoi.bat(hd)
        val dv = Robolectric.buildService(DichVuTheoDoi::class.java, shadowOf(hd.application).nextStartedService).create()
        dv.startCommand(0, 1)
        try {
            s.datMayTinh(true)
            ThuKyTro.doi(15) { ThuKyTro.tim(hd.ds(), "THƯ KÝ") != null }
            assertTrue(ThuKyTro.chu(hd.ds()).any { it.startsWith("Có 1 việc liên quan") })
        } finally { dv.destroy() }
    }
}
