/*
 * Robolectric tests for the Statistics screen, opened from the Week tab of the main screen against
 * the fake server from MoiTruong. moThongKe opens the main screen, taps "Thống kê", then builds
 * ThongKeActivity from the intent that tap started. The tests cover switching periods and the
 * query each switch sends, opening a task by tapping a chart, and hiding the button when the
 * server lacks the feature. The main screen's controller is kept in mc so a test can pause and
 * resume that screen after the Statistics screen has opened.
 */
package vn.elmemex.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vn.elmemex.app.DuThaoTro.bam
import vn.elmemex.app.DuThaoTro.cac
import vn.elmemex.app.DuThaoTro.cho
import vn.elmemex.app.DuThaoTro.coChu
import vn.elmemex.app.DuThaoTro.gui
import vn.elmemex.app.DuThaoTro.hop
import vn.elmemex.stubs.MoiTruong

/** Màn Thống kê (ThongKeActivity) từ tab Tuần, số liệu do máy chủ giả tính từ việc. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ThongKeManHinhTest {
    /**
     * Runs after every test, including failed ones, so the next test starts with a fresh
     * environment.
     */
    @After fun ket() = MoiTruong.ket()

    /**
     * Set by moThongKe; only the last test reads it, to pause and resume the main screen.
     */
    private lateinit var mc: ActivityController<MainActivity>

    /** Mở app → tab Tuần → "Thống kê". */
    private fun moThongKe(): ThongKeActivity {
        mc = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = mc.get()
        m.findViewById<View>(R.id.tab_tuan).performClick()
        cho { m.findViewById<View>(R.id.btnThongKe).isShown }
        m.findViewById<View>(R.id.btnThongKe).performClick()
        // Robolectric only records started activities, so the Statistics screen is built by hand
        // from that recorded intent, extras included.
        return Robolectric.buildActivity(ThongKeActivity::class.java, shadowOf(m).nextStartedActivity).setup().get()
    }

    /** Chạm (xuống–lên) vào biểu đồ tại phần [x], [y] của khung. */
    private fun View.cham(x: Float, y: Float) {
        // Touch coordinates are fractions of the view's size: x = 0.3 on a 400 px wide chart lands
        // at 120 px.
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * x, height * y, 0))
        // The up event shares the down event's start time t and comes 50 ms after it, forming a
        // single tap.
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width * x, height * y, 0))
    }

    @Test
    fun tuanThangNamVaKyTruocSau() {
        val s = MoiTruong.batDau()
        val k = moThongKe()
        val goc = k.window.decorView
        cho { goc.coChu("Nhận xét") != null }
        assertTrue(goc.coChu("kỳ hiện tại") != null && goc.coChu("Đang mở") != null && goc.coChu("Mũi tên so với Tuần") != null)
        assertEquals(5, goc.cac().count { it is BieuDo })
        // single() also checks that opening the screen sent exactly one statistics request, for
        // the week period.
        val truoc = s.gui("GET", "/api/thong-ke").single().duong
        assertEquals("/api/thong-ke?ky=tuan", truoc)
        goc.bam("Kỳ trước")
        cho { goc.coChu("chạm để về kỳ hiện tại") != null }
        // Only the prefix up to "moc=" is checked, because the period boundary it carries changes
        // with today's date.
        assertTrue(s.gui("GET", "/api/thong-ke?ky=tuan&moc=").isNotEmpty())
        goc.bam("Kỳ sau")
        cho { goc.coChu("kỳ hiện tại") != null && goc.coChu("chạm để về") == null }
        goc.bam("Tháng")
        cho { goc.coChu("Tháng ") != null && goc.coChu("Nhận xét") != null }
        assertTrue(s.gui("GET", "/api/thong-ke?ky=thang").isNotEmpty())
        goc.bam("Năm")
        cho { goc.coChu("Năm học 20") != null && goc.coChu("Nhịp làm việc cả năm") != null }
        assertTrue(s.gui("GET", "/api/thong-ke?ky=nam&he=nam_hoc").isNotEmpty())
        goc.bam("Năm hành chính")
        cho { goc.cac().any { it.contentDescription?.startsWith("Lịch nhiệt Năm 20") == true } }
        assertTrue(s.gui("GET", "/api/thong-ke?ky=nam&he=hanh_chinh").isNotEmpty())
    }

    @Test
    fun chamOEisenhowerVaViecMoLauMoViec() {
        MoiTruong.batDau()
        val k = moThongKe()
        val goc = k.window.decorView
        cho { goc.cac().any { it.contentDescription?.startsWith("Làm ngay: 1 việc") == true } }
        goc.cac().first { it.contentDescription?.startsWith("Làm ngay:") == true }.cham(0.3f, 0.3f)
        hop("Làm ngay (1)").listView.performItemClick(null, 0, 0)
        cho { shadowOf(k).peekNextStartedActivity() != null }
        assertEquals("V101", shadowOf(k).nextStartedActivity.getStringExtra("ma_viec"))
        // Biểu đồ việc mở lâu nhất: dòng đầu (V103, quá hạn).
        goc.cac().first { it.contentDescription?.startsWith("V103 mở") == true }.let { it.cham(0.5f, 10f / (it.height / it.resources.displayMetrics.density)) }
        val y = shadowOf(k).nextStartedActivity
        assertEquals(ViecActivity::class.java.name to "V103", y.component?.className to y.getStringExtra("ma_viec"))
    }

    @Test
    fun mayChuChuaCoThongKeThiAnNutMotNgay() {
        val s = MoiTruong.batDau()
        // The fake server's data is guarded by s.k, so changes to it are made under that lock.
        synchronized(s.k) { s.d.getJSONObject("may_chu").put("thong_ke", false) }
        val k = moThongKe()
        cho { k.isFinishing }
        assertTrue(ShadowToast.showedToast("Máy chủ chưa có chức năng Thống kê (cần cập nhật máy chủ)"))
        val nut = mc.get().findViewById<View>(R.id.btnThongKe)
        mc.pause().resume()
        cho { !nut.isShown }
        // Quá một ngày: nút hiện lại.
        CaiDat.datThongKe404Luc(k, System.currentTimeMillis() - 25 * 3600_000L)
        mc.pause().resume()
        cho { nut.isShown }
        assertFalse(CaiDat.anThongKe(k))
    }
}
