/*
 * Robolectric UI tests for the draft screen and the in-app PDF viewer, driven from app launch
 * against the MayChuGia instance returned by MoiTruong.batDau. DuThaoTro holds the shared helpers:
 * cho polls a condition while advancing the main looper, cac, coChu and bam walk the view tree to
 * find and click text, hop waits for a dialog, and gui and lenh read the requests and command
 * state held by MayChuGia. Each test seeds that state under its lock k, reaches DuThaoActivity
 * through a tab or a notification, and acts on buttons and dialogs. It then asserts both the
 * screen and the JSON bodies the app posted.
 */
package vn.elmemex.app

import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.elmemex.app.DuThaoTro.bam
import vn.elmemex.app.DuThaoTro.cac
import vn.elmemex.app.DuThaoTro.cho
import vn.elmemex.app.DuThaoTro.coChu
import vn.elmemex.app.DuThaoTro.gui
import vn.elmemex.app.DuThaoTro.hop
import vn.elmemex.app.DuThaoTro.lenh
import vn.elmemex.app.DuThaoTro.moApp
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong
import vn.elmemex.stubs.PdfGia

/** Chờ, tìm chữ, bấm, hộp thoại — dùng chung cho các bài thử màn Dự thảo, Tuần mới, Thống kê. */
object DuThaoTro {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Chờ [dk] đúng, chạy looper chính giữa các lần hỏi (mạng và WorkManager chạy ở luồng thật). */
    fun cho(giay: Int = 10, thay: () -> Any? = { null }, dk: () -> Boolean) {
        // Deadline in wall-clock milliseconds. Multiplying by 1000L makes the product a Long, so
        // large timeouts cannot overflow Int.
        val het = System.currentTimeMillis() + giay * 1000L
        while (!dk()) {
            // Once the deadline passes, check throws IllegalStateException with whatever thay
            // returns, so a timeout message shows what the screen held.
            check(System.currentTimeMillis() < het) { "hết $giay s chờ; đang thấy: ${thay()}" }
            // Advancing the paused main looper by 50 ms runs posted UI work and due delayed
            // callbacks. The real sleep gives background threads time to deliver results for the
            // next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    /**
     * A lazy, pre-order, depth-first sequence of this view and every descendant. A view that is
     * not a ViewGroup yields only itself.
     */
    fun View.cac(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).cac() } } ?: emptySequence())

    /** Chữ đang hiện chứa [chu]. */
    fun View.coChu(chu: String) = cac().filterIsInstance<TextView>().firstOrNull { it.isShown && chu in it.text.toString() }

    /** Bấm chỗ bấm được gần nhất quanh chữ [chu] (chờ chữ hiện ra). */
    fun View.bam(chu: String) {
        // Uses the default 10 s wait until a shown TextView contains the text.
        cho { coChu(chu) != null }
        var v: View = coChu(chu)!!
        // Text views in rows are often not clickable themselves, so the click goes to the nearest
        // clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Hộp thoại mới nhất đang hiện, có tiêu đề chứa [tieuDe]. */
    fun hop(tieuDe: String): AlertDialog {
        // Counts only the latest dialog, and only if it is an AlertDialog that is showing with the
        // title somewhere in its window. An older dialog still on top keeps the wait going.
        cho { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.window!!.decorView.coChu(tieuDe) != null } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Mở app đã ghép (dịch vụ theo dõi chạy như khi app bật nó); trả màn chính. */
    fun moApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Các yêu cầu máy chủ giả đã nhận có đường bắt đầu bằng [duong]. */
    fun MayChuGia.gui(pt: String, duong: String) = nhan.toList().filter { it.phuongThuc == pt && it.duong.startsWith(duong) }

    /**
     * Reads the command list under lock k because the server answers on other threads. first
     * throws NoSuchElementException for an unknown id. The object returned is the one stored in
     * the array, so tests mutate it inside synchronized(s.k).
     */
    fun MayChuGia.lenh(id: String): JSONObject = synchronized(k) {
        val a = d.getJSONArray("lenh"); (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }
    }
}

/** Màn Dự thảo (DuThaoActivity) và xem PDF (XemPdfActivity), từ lúc mở app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfGia::class], qualifiers = "w411dp-h1600dp")
class DuThaoManHinhTest {
    /**
     * Runs MoiTruong.ket after every test, including the one that never calls batDau.
     */
    @After fun ket() = MoiTruong.ket()

    private val app get() = DuThaoTro.app

    /** Tab Hỏi → "Lệnh đang làm" → chạm lệnh có chữ [chu] → màn Dự thảo đã tải xong. */
    private fun moTuTabHoi(chu: String = "dự thảo chờ bạn duyệt"): DuThaoActivity {
        val m = moApp()
        // The tab switch must come first so the list containing chu is on screen. bam then waits
        // for the row to load.
        m.findViewById<View>(R.id.tab_hoi).performClick()
        m.window.decorView.bam(chu)
        return moTiep(m)
    }

    /** Dựng màn mà [tu] vừa mở (Intent app tự gửi), chờ tải xong. */
    private fun moTiep(tu: AppCompatActivity): DuThaoActivity {
        // Robolectric records the started intent but does not launch it, so the test builds the
        // activity from that intent itself.
        val y = shadowOf(tu).nextStartedActivity
        assertEquals(DuThaoActivity::class.java.name, y.component?.className)
        val d = Robolectric.buildActivity(DuThaoActivity::class.java, y).setup().get()
        // Loaded means the status line is visible and the pull-to-refresh spinner has stopped,
        // which happens after the first fetch finishes.
        cho { d.findViewById<View>(R.id.tvTrangThai).isShown && !d.findViewById<SwipeRefreshLayout>(R.id.keo).isRefreshing }
        return d
    }

    private fun DuThaoActivity.nut(id: Int) = findViewById<TextView>(id)

    /**
     * Mở app (nó bật dịch vụ theo dõi, dịch vụ nghe kênh); máy tính gửi tin [tieuDe] không kèm id lệnh;
     * chạm thông báo → màn Dự thảo đã tải xong.
     */
    private fun moQuaThongBao(s: MayChuGia, tieuDe: String, noiDung: String): DuThaoActivity {
        moApp()
        // Launching the app started DichVuTheoDoi. The sequence pops started services until it
        // finds that one, and throws if none matches.
        val y = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DichVuTheoDoi::class.java.name }
        // Robolectric does not run services on its own, so the test creates the service and
        // delivers one start command by hand.
        val dv = Robolectric.buildService(DichVuTheoDoi::class.java, y).create().startCommand(0, 1)
        // The finally block destroys the service even when a wait below fails.
        try {
            // The pushed message carries only a title and a body, with no command id.
            s.guiTin("thong_bao", JSONObject().put("tieu_de", tieuDe).put("noi_dung", noiDung))
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            cho { nm.allNotifications.any { it.extras.getString("android.title") == tieuDe } }
            // Unwraps the notification's PendingIntent to the Intent it would start, so the screen
            // can be built directly from it.
            val mo = shadowOf(nm.allNotifications.first { it.extras.getString("android.title") == tieuDe }.contentIntent).savedIntent
            // The extra is present but empty, not missing.
            assertEquals("", mo.getStringExtra("lenh_id"))
            val d = Robolectric.buildActivity(DuThaoActivity::class.java, mo).setup().get()
            // Waits only for the status line, unlike moTiep, which also waits for the refresh
            // spinner.
            cho { d.findViewById<View>(R.id.tvTrangThai).isShown }
            return d
        } finally { dv.destroy() }
    }

    /**
     * With no id, the screen shows command 1001 with its document number in the title and an
     * approve button. The screen also fetched that command by id.
     */
    @Test
    fun moDuThaoMoiNhatTuThongBaoKhongId() {
        val s = MoiTruong.batDau()
        val d = moQuaThongBao(s, "Dự thảo đã xong", "Dự thảo công văn chờ anh duyệt")
        // Không có id: màn chọn lệnh chờ duyệt (1001) trong danh sách vừa tải.
        assertTrue(d.nut(R.id.tvTieuDe).text.contains("140/HĐND-TT"))
        assertEquals("✓ Duyệt", d.nut(R.id.btnDuyet).text.toString())
        assertTrue(s.gui("GET", "/api/lenh/1001").isNotEmpty())
    }

    @Test
    fun duyetKhiTrinhChuaBatThiGuiNgay() {
        val s = MoiTruong.batDau()
        // The config is changed under the lock before launch, so the app reads bat as false on its
        // first load.
        synchronized(s.k) { s.d.getJSONObject("cau_hinh_trinh").put("bat", false) }
        val d = moTuTabHoi()
        d.nut(R.id.btnDuyet).performClick()
        cho { s.lenh("1001").getString("trang_thai") == "da_duyet" }
        assertEquals("duyet", JSONObject(s.gui("POST", "/api/lenh/1001/duyet").single().than).getString("quyet_dinh"))
        cho { ShadowToast.showedToast("Đã duyệt") }
        // After the single click posts quyet_dinh duyet with no dialog, the approve button hides.
        assertFalse(d.nut(R.id.btnDuyet).isShown)
    }

    /**
     * Approval and submission happen as two steps. The neutral button approves only, and the
     * button then turns into submit, which takes a radio step, a typed recipient and two
     * confirmations.
     */
    @Test
    fun chiDuyetRoiTrinhTheoBuocVaNguoiNhanXemAnhTrinh() {
        val s = MoiTruong.batDau()
        val d = moTuTabHoi()
        d.nut(R.id.btnDuyet).performClick()
        hop("Duyệt và trình").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()   // "Chỉ duyệt"
        cho { d.nut(R.id.btnDuyet).text.toString() == "➤ Trình" }
        d.nut(R.id.btnDuyet).performClick()
        val h = hop("Trình lên iOffice")
        // Dialog contents are found by walking the dialog's decor view rather than by id.
        h.window!!.decorView.cac().filterIsInstance<RadioButton>().first { it.text.startsWith("Trình Lãnh đạo UBND") }.performClick()
        h.window!!.decorView.cac().filterIsInstance<EditText>().first().setText("Lê Thị Hoa")
        h.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmation title embeds both the recipient and the chosen step, so a wrong value
        // makes this wait time out.
        hop("Trình thật lên iOffice cho Lê Thị Hoa — Trình Lãnh đạo UBND?").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        cho { s.gui("POST", "/api/lenh/1001/trinh").isNotEmpty() }
        val t = JSONObject(s.gui("POST", "/api/lenh/1001/trinh").single().than)
        assertEquals("lanh_dao", t.getJSONObject("trinh").getString("buoc"))
        assertEquals("Lê Thị Hoa", t.getJSONObject("trinh").getString("nguoi"))
        // optBoolean gives false when the key is absent, so this accepts either a missing or a
        // false flag.
        assertFalse(t.optBoolean("da_kiem_ioffice"))
        // Ảnh chụp bước trình: chạm ảnh thu nhỏ → hộp xem ảnh lớn.
        cho { d.findViewById<ViewGroup>(R.id.dsAnh).childCount > 0 && d.nut(R.id.tvTrinhNhan).text.contains("Lê Thị Hoa") }
        d.findViewById<ViewGroup>(R.id.dsAnh).getChildAt(0).performClick()
        // The image dialog's title is the screenshot's file name.
        val anh = hop("trinh-1.png")
        assertTrue(anh.window!!.decorView.cac().filterIsInstance<ImageView>().any { it.drawable != null && it.isShown })
    }

    /**
     * The positive button approves and submits in a single request to /duyet. It uses the default
     * step truong_phong and the default recipient shown in the confirmation.
     */
    @Test
    fun duyetVaTrinhMacDinh() {
        val s = MoiTruong.batDau()
        val d = moTuTabHoi()
        d.nut(R.id.btnDuyet).performClick()
        hop("Duyệt và trình").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        hop("Trình thật lên iOffice cho Trần Văn Bình").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        cho { s.gui("POST", "/api/lenh/1001/duyet").isNotEmpty() }
        val t = JSONObject(s.gui("POST", "/api/lenh/1001/duyet").single().than)
        assertEquals("duyet", t.getString("quyet_dinh"))
        assertEquals("truong_phong", t.getJSONObject("trinh").getString("buoc"))
        assertEquals("Trần Văn Bình", t.getJSONObject("trinh").getString("nguoi"))
        cho { ShadowToast.showedToast("Đã duyệt và gửi trình — thư ký trình trên iOffice") }
    }

    @Test
    fun thuTrinhLaiHoiDaKiemIOffice() {
        val s = MoiTruong.batDau()
        // Máy tính báo lần trình trước lỗi, chưa rõ đã tạo dự thảo trên iOffice chưa.
        synchronized(s.k) {
            // The seeded state is a failed earlier submission marked thu_lai can_kiem_ioffice. The
            // retry must then warn that it is unknown whether a draft was created, and it sends
            // da_kiem_ioffice true.
            s.lenh("1001").put("trang_thai", "loi").put("loi", "Mất kết nối iOffice khi đính kèm")
                .put("trinh", JSONObject().put("buoc", "truong_phong").put("nguoi", "Trần Văn Bình").put("thu_lai", "can_kiem_ioffice"))
        }
        val d = moQuaThongBao(s, "Trình chưa xong", "Lệnh 1001: mất kết nối iOffice")
        assertEquals("Trình chưa xong", d.nut(R.id.tvTrangThai).text.toString())
        assertEquals("↻ Thử trình lại", d.nut(R.id.btnDuyet).text.toString())
        d.nut(R.id.btnDuyet).performClick()
        hop("Thử trình lại").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val xn = hop("Trình thật lên iOffice cho Trần Văn Bình")
        assertTrue(xn.window!!.decorView.coChu("CHƯA RÕ đã tạo dự thảo") != null)
        assertEquals("Đã kiểm — trình thật", xn.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        xn.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        cho { s.gui("POST", "/api/lenh/1001/trinh").isNotEmpty() }
        assertTrue(JSONObject(s.gui("POST", "/api/lenh/1001/trinh").single().than).getBoolean("da_kiem_ioffice"))
    }

    /**
     * A change request sends quyet_dinh sua with the typed y_kien to /duyet. Afterwards only
     * cancel remains, and it posts huy at once, with no dialog.
     */
    @Test
    fun yeuCauSuaKemYKienRoiHuy() {
        val s = MoiTruong.batDau()
        val d = moTuTabHoi()
        d.nut(R.id.btnSua).performClick()
        val h = hop("Yêu cầu sửa")
        h.window!!.decorView.cac().filterIsInstance<EditText>().first().setText("Bổ sung số liệu quý III")
        h.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        cho { ShadowToast.showedToast("Đã gửi yêu cầu sửa — thư ký soạn lại") }
        val sua = JSONObject(s.gui("POST", "/api/lenh/1001/duyet").single().than)
        // Comparing pairs checks both fields in one assertion.
        assertEquals("sua" to "Bổ sung số liệu quý III", sua.getString("quyet_dinh") to sua.getString("y_kien"))
        // Đang sửa: còn nút Hủy, bấm là gửi ngay.
        assertFalse(d.nut(R.id.btnSua).isShown)
        d.nut(R.id.btnHuy).performClick()
        cho { s.lenh("1001").getString("trang_thai") == "huy" }
        cho { ShadowToast.showedToast("Đã hủy lệnh") }
        // /duyet now holds two requests, the sua one and the huy one, so last() picks the cancel.
        assertEquals("huy", JSONObject(s.gui("POST", "/api/lenh/1001/duyet").last().than).getString("quyet_dinh"))
    }

    @Test
    fun lamTiepRongBiTuChoiGuiThemRoiBoHangDoi() {
        val s = MoiTruong.batDau()
        // Máy tính đang soạn lệnh 1001, đã có một yêu cầu làm tiếp xếp hàng.
        synchronized(s.k) {
            // One queued entry gives the screen a count of one before any user action.
            s.lenh("1001").put("trang_thai", "dang_lam").put("dang_soan", true).put("hang_doi_lam_tiep", org.json.JSONArray()
                .put(JSONObject().put("y_kien", "Thêm phần kiến nghị").put("luc", "2025-01-01T08:00:00+07:00").put("boi", "dien_thoai")))
        }
        // This state shows a different row text, so the tap target is passed in.
        val d = moTuTabHoi("Thư ký đang làm tiếp 1 yêu cầu")
        cho { d.nut(R.id.tvHangDoi).isShown }
        assertEquals("Hàng đợi làm tiếp (1)", d.nut(R.id.tvHangDoi).text.toString())
        d.nut(R.id.btnGuiLamTiep).performClick()
        // Asserted right after the click, with no wait, so the empty-input check happens before
        // any request.
        assertEquals("Nhập hoặc nói yêu cầu cần thư ký làm thêm", d.nut(R.id.tvLoiLamTiep).text.toString())
        assertTrue(d.nut(R.id.tvLoiLamTiep).isShown)
        d.findViewById<EditText>(R.id.edLamTiep).setText("Gửi kèm bản đồ tuyến đường")
        d.nut(R.id.btnGuiLamTiep).performClick()
        cho { ShadowToast.showedToast("Đã gửi — thư ký làm tiếp sau khi soạn xong (tự gửi khi có mạng)") }
        assertEquals("", d.findViewById<EditText>(R.id.edLamTiep).text.toString())
        // The toast appears before the request arrives, so the test allows 15 s for the send to
        // reach the server.
        cho(15) { s.gui("POST", "/api/lenh/1001/lam-tiep").isNotEmpty() }
        assertEquals("Gửi kèm bản đồ tuyến đường", JSONObject(s.gui("POST", "/api/lenh/1001/lam-tiep").single().than).getString("y_kien"))
        cho { d.nut(R.id.tvHangDoi).text.toString() == "Hàng đợi làm tiếp (2)" }
        d.nut(R.id.btnBoHangDoi).performClick()
        cho { ShadowToast.showedToast("Đã bỏ 2 yêu cầu trong hàng đợi") }
        // The second lam-tiep request is the one that clears the queue.
        assertTrue(JSONObject(s.gui("POST", "/api/lenh/1001/lam-tiep").last().than).getBoolean("huy_hang_doi"))
        cho { !d.nut(R.id.btnBoHangDoi).isShown }
    }

    @Test
    fun moPdfTrongAppVaWordQuaAppNgoai() {
        MoiTruong.batDau()
        val d = moTuTabHoi()
        cho { d.findViewById<View>(R.id.khTep).isShown }
        // PDF xếp đầu; chạm → màn xem PDF trong app.
        d.window.decorView.bam(".pdf")
        cho { shadowOf(d).peekNextStartedActivity() != null }
        val y = shadowOf(d).nextStartedActivity
        assertEquals(XemPdfActivity::class.java.name, y.component?.className)
        assertEquals("Dự thảo 140/HĐND-TT", y.getStringExtra("tieu_de"))
        val x = Robolectric.buildActivity(XemPdfActivity::class.java, y).setup().get()
        val ds = x.findViewById<RecyclerView>(R.id.dsTrang)
        // Four pages come through the PdfGia shadow. On timeout, thay reports the latest toast and
        // the item count.
        cho(thay = { ShadowToast.getTextOfLatestToast() to ds.adapter?.itemCount }) { ds.adapter?.itemCount == 4 }
        cho(thay = { x.findViewById<TextView>(R.id.tvTrang).text }) { x.findViewById<TextView>(R.id.tvTrang).text.toString() == "Trang 1/4" }
        assertTrue(ShadowToast.showedToast("Chạm đúp để phóng to"))
        val rong = ds.layoutParams.width
        val t = SystemClock.uptimeMillis()
        // Two taps at one point, each a 50 ms down-up and 150 ms apart, make a double tap. Every
        // event shares downTime t.
        for ((dt, a) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP))
            ds.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, a, 100f, 100f, 0))
        // Running the looper lets the zoom apply. The list width should double and the page label
        // should gain ×2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(rong * 2, ds.layoutParams.width)
        cho { x.findViewById<TextView>(R.id.tvTrang).text.toString() == "Trang 1/4 · ×2" }
        // Word: mở bằng app ngoài qua FileProvider, cấp quyền đọc.
        d.window.decorView.bam(".docx")
        cho { shadowOf(d).peekNextStartedActivity() != null }
        val w = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, w.action)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", w.type)
        // The content URI comes from a provider whose authority is the package name plus .tep.
        assertEquals("${app.packageName}.tep", w.data!!.authority)
        // Without this grant the external viewer could not read the content URI.
        assertTrue(w.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * A file that exists but is not a PDF finishes the viewer with an explanatory toast. A missing
     * file finishes the viewer with no toast, so the total stays at 1.
     */
    @Test
    fun xemPdfTepHongThiBaoTepMatThiDongIm() {
        val hong = java.io.File(app.cacheDir, "hong.pdf").apply { writeText("PK không phải PDF") }
        val x = Robolectric.buildActivity(XemPdfActivity::class.java, Intent(app, XemPdfActivity::class.java).putExtra("duong_dan", hong.path)).setup().get()
        cho { x.isFinishing }
        assertTrue(ShadowToast.showedToast("Không mở được tệp PDF này trong app (có thể bị đặt mật khẩu)"))
        val mat = Intent(app, XemPdfActivity::class.java).putExtra("duong_dan", java.io.File(app.cacheDir, "khong-co.pdf").path)
        // Only create() runs, yet the activity is already finishing.
        assertTrue(Robolectric.buildActivity(XemPdfActivity::class.java, mat).create().get().isFinishing)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /**
     * After the server's state for 1001 changes, TinHieu.bao alone makes the open screen refetch,
     * and its summary then shows the second draft.
     */
    @Test
    fun tinHieuThiTaiLai() {
        val s = MoiTruong.batDau()
        val d = moTuTabHoi()
        assertTrue(d.nut(R.id.tvTomTat).text.contains("Dự thảo lần 1"))
        // Máy tính soạn lại bản mới trên máy chủ; app nhận tín hiệu đổi.
        synchronized(s.k) { s.lenh("1001").put("trang_thai", "sua") }
        TinHieu.bao()
        cho { d.nut(R.id.tvTomTat).text.contains("Dự thảo lần 2") }
    }
}
