/*
 * Robolectric tests that start MainActivity against the fake server set up by MoiTruong.batDau and
 * check what each screen shows and what requests reach that server. Each test finds views by their
 * shown text or content description and clicks the nearest ancestor that has a click listener.
 * Between checks it advances the main looper's fake clock, and it polls with doi until a condition
 * holds or a real-time deadline passes. Swipes are built as MotionEvents sent to the RecyclerView.
 * Results are read from the server's recorded requests (s.nhan), from KhoThaoTac and CaiDat, and
 * from WorkManager's unique work.
 */
package vn.elmemex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.time.temporal.WeekFields
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Màn chính và các tab, đi từ MainActivity với máy chủ giả (màn cao để mọi dòng đều được dựng). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class KhoiDongTest {
    /**
     * Runs after every test, pairing with the MoiTruong.batDau call that each test makes first.
     */
    @After fun ket() = MoiTruong.ket()

    private val v101 = "Báo cáo kết quả thực hiện nhiệm vụ quý"
    private val v102 = "Chuẩn bị nội dung họp giao ban tuần"
    /**
     * This is a getter, so TgVN.homNay() is read again on each use rather than stored when the
     * test class is built.
     */
    private val nay get() = TgVN.homNay()

    @Test fun moRaHomNayCoViecTuMayChu() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { tim(a, v101) != null }
        assertEquals("hom_nay", tabHien(a))
        assertTrue(s.nhan.any { it.duong == "/api/hom-nay" })
        // V102 hẹn làm hôm nay, V103 quá hạn: cùng hiện trong các nhóm của ngày.
        assertNotNull(tim(a, v102))
        assertNotNull(tim(a, "Trả lời kiến nghị cử tri về tuyến đường liên xã"))
    }

    @Test fun doiTabXemTuanVaThang() {
        val s = MoiTruong.batDau()
        // Máy đặt ngôn ngữ viết số bằng chữ số Ả Rập: mã tháng gửi máy chủ vẫn là số thường.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tab_tuan).performClick()
        doi { tabHien(a) == "tuan" && tim(a, v101) != null }
        // The title must contain the ISO week-of-week-based-year number followed by " (".
        assertNotNull(tim(a, "Tuần ${nay.get(WeekFields.ISO.weekOfWeekBasedYear())} ("))
        a.findViewById<View>(R.id.tab_thang).performClick()
        doi { tabHien(a) == "thang" && tim(a, "Tháng ${nay.monthValue}/${nay.year}") != null && tim(a, v101) != null }
        assertTrue(s.nhan.any { it.duong == "/api/thang/" + nay.toString().take(7) })
    }

    @Test fun extraTabChonTab() {
        MoiTruong.batDau()
        val app = RuntimeEnvironment.getApplication()
        fun y(tab: String) = Intent(app, MainActivity::class.java).putExtra("tab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Building with CLEAR_TOP and SINGLE_TOP and then calling newIntent on the same controller
        // sends later tab extras to the existing activity instead of creating a new one.
        val ctl = Robolectric.buildActivity(MainActivity::class.java, y("thang")).setup()
        assertEquals("thang", tabHien(ctl.get()))
        ctl.newIntent(y("tuan"))
        assertEquals("tuan", tabHien(ctl.get()))
        assertEquals(R.id.tab_tuan, ctl.get().findViewById<BottomNavigationView>(R.id.dieuHuong).selectedItemId)
        // Mã lạ thì giữ tab đang xem; xoay màn giữ tab đang xem.
        ctl.newIntent(y("khong_co"))
        // An unknown tab code is delivered first, then the activity is recreated, so one assertion
        // covers both cases.
        ctl.recreate()
        assertEquals("tuan", tabHien(ctl.get()))
    }

    @Test fun thanhNgaySangNgayMai() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The day buttons are reached only after expanding "Chi tiết ⌄". The next button is then
        // matched by the start of its content description.
        doi { tim(a, "Chi tiết ⌄") != null }
        bam(tim(a, "Chi tiết ⌄")!!)
        doi { timMoTa(a, "Ngày sau") != null }
        bam(timMoTa(a, "Ngày sau")!!)
        // Passes once the server has received the day request with tomorrow's ISO date in ngay.
        doi { s.nhan.any { it.duong == "/api/hom-nay?ngay=${nay.plusDays(1)}" } && tim(a, "Về hôm nay") != null }
        // Ngày mai: V102 vào nhóm "Hạn ngày này".
        doi { tim(a, "Hạn ngày này") != null && tim(a, v102) != null }
    }

    @Test fun vuotXongCoHoanTacRoiGuiMayChu() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { tim(a, v101) != null }
        vuotPhai(a, v101)
        doi { tim(a, "Hoàn tác") != null }
        bam(tim(a, "Hoàn tác")!!)
        // After undo, fake time moves 6000 ms, so no queued action for V101 may be left.
        troi(6000)
        assertTrue(KhoThaoTac.ds(a).none { it.maViec == "V101" })
        vuotPhai(a, v101)
        doi { tim(a, "Hoàn tác") != null }
        // The second swipe is left alone. After 5200 ms of fake time, doi waits for up to 10 s of
        // real time for the POST.
        troi(5200)
        doi(10000) { guiXong(s) }
        // Exactly one request means the undone swipe sent nothing.
        assertEquals(1, s.nhan.count { it.duong == "/api/viec/V101/thao-tac" })
    }

    @Test fun roiManThiChotVuotNgay() {
        val s = MoiTruong.batDau()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        doi { tim(ctl.get(), v101) != null }
        vuotPhai(ctl.get(), v101)
        doi { tim(ctl.get(), "Hoàn tác") != null }
        // Rời app trong 5 giây hoàn tác: thao tác được chốt ngay, không chờ hết nhịp.
        ctl.pause().stop()
        // Pausing and stopping inside the undo window must, within 1500 ms, either put a xong_viec
        // action in KhoThaoTac or have it already posted.
        doi(1500) { KhoThaoTac.ds(ctl.get()).any { it.maViec == "V101" && it.loai == "xong_viec" } || guiXong(s) }
        doi(10000) { guiXong(s) }
    }

    @Test fun khoiDongDonBanLuuVaHenKiem() {
        MoiTruong.batDau()
        val app = RuntimeEnvironment.getApplication()
        val cu = java.io.File(app.filesDir, "dem/cu.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // Backdates the file by 50 days (50 × 86,400,000 ms) so it falls past the 45-day cleanup
        // age.
        cu.setLastModified(System.currentTimeMillis() - 50 * 86_400_000L)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val wm = androidx.work.WorkManager.getInstance(app)
        // Mở app: dọn bản lưu quá 45 ngày, hẹn kiểm bản quyền 12 giờ, hỏi bản mới (mỗi 30 phút một lần).
        doi { !cu.exists() && wm.getWorkInfosForUniqueWork("kiem-ban-quyen-12-gio").get().isNotEmpty() &&
            wm.getWorkInfosForUniqueWork("kiem-cap-nhat-khi-mo").get().isNotEmpty() }
        val lan = CaiDat.lanKiemBan(app)
        ctl.pause().resume()
        // A resume right after launch must leave lanKiemBan unchanged.
        assertEquals(lan, CaiDat.lanKiemBan(app))
        // Moving the stored time back 31 minutes puts it past the 30-minute gap. The next resume
        // must then store a value at least as large as the first one.
        CaiDat.datLanKiemBan(app, lan - 31 * 60_000L)
        ctl.pause().resume()
        assertTrue(CaiDat.lanKiemBan(app) >= lan)
    }

    @Test fun chamViecMoViecActivity() {
        MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { tim(a, v102) != null }
        bam(tim(a, v102)!!)
        // nextStartedActivity takes the intent off the shadow's queue, so it is read only once.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ViecActivity::class.java.name, i.component?.className)
        assertEquals("V102", i.getStringExtra("ma_viec"))
        val v = Robolectric.buildActivity(ViecActivity::class.java, i).setup().get()
        doi { v.findViewById<TextView>(R.id.tvTen).text.toString() == v102 }
    }

    @Test fun matMayChuVanHienBanLuu() {
        MoiTruong.batDau()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        doi { tim(ctl.get(), v101) != null }
        ctl.pause().stop().destroy()
        // Pointing the server at localhost port 1 makes requests fail, so the new activity must
        // fall back to its saved copy.
        CaiDat.datMayChu(RuntimeEnvironment.getApplication(), "https://localhost:1")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { timMoTa(a, "Ngoại tuyến") != null && tim(a, "bản lưu") != null }
        assertNotNull(tim(a, v101))
    }

    @Test fun tabHoiXepVbMoiThanhViec() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { tim(a, "VB mới chưa xếp") != null }
        bam(tim(a, "VB mới chưa xếp")!!)
        val ty = "Giấy mời họp sơ kết công tác 6 tháng"
        doi { tabHien(a) == "hoi" && tim(a, ty) != null }
        bam(tim(a, "Xếp thành việc")!!)
        // Thư ký đề xuất; người dùng xem hộp sửa rồi xác nhận.
        doi { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.isShown == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The request body is parsed as JSON. Its loai, viec.ten and first vb_giao entry must all
        // match.
        doi(10000) { s.nhan.any { it.duong == "/api/viec/${ThaoTac.MA_MOI}/thao-tac" && JSONObject(it.than).let { j ->
            j.optString("loai") == "them_viec" && j.getJSONObject("viec").optString("ten") == ty &&
                j.getJSONObject("viec").getJSONArray("vb_giao").optString(0) == "52/GM-UBND" } } }
        // Đã thành việc trên máy chủ: tab Hỏi thôi liệt kê văn bản này, kể cả sau khi hàng chờ gửi xong.
        doi { KhoThaoTac.ds(a).isEmpty() }
        // troi moves only the fake clock. The sleep gives background work real time before the
        // list is checked again.
        troi(1000); Thread.sleep(1000)
        doi { tim(a, ty) == null }
    }

    // ───────────── giúp

    private fun guiXong(s: MayChuGia) =
        s.nhan.any { it.phuongThuc == "POST" && it.duong == "/api/viec/V101/thao-tac" && "xong_viec" in it.than }

    /**
     * Returns the tags of fragments that are added and not hidden, joined with commas.
     */
    private fun tabHien(a: MainActivity) = listOf("hom_nay", "tuan", "thang", "hoi", "cai_dat")
        .filter { a.supportFragmentManager.findFragmentByTag(it)?.isHidden == false }.joinToString()

    /** Chờ [xong] tối đa [ms], chạy looper chính giữa các lần hỏi. */
    private fun doi(ms: Long = 8000, xong: () -> Boolean) {
        // The deadline is measured in real wall-clock time. Each round first moves fake time by 10
        // ms, then checks the condition, and fails only after a check comes back false past the
        // deadline.
        val het = System.currentTimeMillis() + ms
        while (true) {
            troi(10)
            if (xong()) return
            assertTrue("hết giờ chờ", System.currentTimeMillis() < het)
            Thread.sleep(20)
        }
    }

    /** Cho đồng hồ giả trôi [ms]. */
    private fun troi(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tim(a: Activity, chu: String) = timTrong(a.window.decorView, chu)

    private fun timTrong(v: View, chu: String): TextView? {
        // Only shown TextViews are matched, by substring. The search goes depth-first, parent
        // before children, and returns the first hit.
        if (v is TextView && v.isShown && chu in v.text.toString()) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) timTrong(v.getChildAt(i), chu)?.let { return it }
        return null
    }

    private fun timMoTa(a: Activity, dau: String): View? {
        fun t(v: View): View? {
            // Matches a shown view whose content description starts with dau, in the same
            // depth-first order.
            if (v.isShown && v.contentDescription?.startsWith(dau) == true) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) t(v.getChildAt(i))?.let { return it }
            return null
        }
        return t(a.window.decorView)
    }

    /** Bấm như ngón tay: view đầu tiên (từ chữ lên) nhận bấm. */
    private fun bam(v: View) {
        var x = v
        // Climbs parents until a view with a click listener is found. Casting the root's parent to
        // View fails if none has one.
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
        troi(10)
    }

    /** Vuốt sang phải dòng việc chứa [chu]. */
    private fun vuotPhai(a: Activity, chu: String) {
        var dong: View = tim(a, chu)!!
        // Climbs to the row that is a direct child of the RecyclerView, so the touch y is in the
        // RecyclerView's coordinates.
        while (dong.parent !is RecyclerView) dong = dong.parent as View
        val rv = dong.parent as RecyclerView
        val y = dong.top + dong.height / 2f
        val t0 = SystemClock.uptimeMillis()
        // Every event shares downTime t0 and is recycled right after dispatch.
        fun su(k: Int, t: Long, x: Float) =
            MotionEvent.obtain(t0, t0 + t, k, x, y, 0).also { rv.dispatchTouchEvent(it); it.recycle() }
        su(MotionEvent.ACTION_DOWN, 0, 20f)
        // There are ten moves, 16 ms apart, each adding 8% of the width. For a 1000 px width, x
        // goes from 100 to 820.
        for (i in 1..10) su(MotionEvent.ACTION_MOVE, i * 16L, 20f + i * rv.width * 0.08f)
        // The finger lifts at 180 ms at 20 + 0.8 × width, the same x as the last move.
        su(MotionEvent.ACTION_UP, 180, 20f + rv.width * 0.8f)
    }
}
