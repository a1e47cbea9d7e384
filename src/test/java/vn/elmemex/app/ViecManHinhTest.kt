/*
 * Robolectric tests that open the task detail screen and the add-task screen the way a user
 * reaches them, tap controls and answer dialogs, then check both the screen and the fake server's
 * recorded requests and stored data. Every test first calls moViec or moThemViec, which start the
 * fake server with MoiTruong.batDau and keep it in s; the nhan, viecMay, daNhan and viecMoi
 * helpers all read s. Waits go through cho, which advances the main looper between checks so
 * results posted from other threads reach the UI. bam scrolls lists until a text appears.
 */
package vn.elmemex.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong
import vn.elmemex.stubs.viecTheoMa

/**
 * Màn chi tiết việc, mở từ Hôm nay như người dùng chạm: xem, các thao tác (qua hàng đợi lên
 * máy chủ giả), giao thư ký, văn bản của việc.
 * Việc có đầu mối/phối hợp làm màn treo (SoanTin, chuỗi ẩn) nên ở đây chỉ mở việc không có hai trường đó.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ViecManHinhTest {
    /**
     * Runs after every test to tear down the environment that MoiTruong.batDau started in moViec
     * or moThemViec.
     */
    @After fun ket() = MoiTruong.ket()

    /**
     * It is lateinit, so any helper that reads it before an open helper has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var s: MayChuGia

    /**
     * Polls dk for up to 10 seconds of wall time. The condition is checked before any looper work,
     * so a condition that is already true returns at once.
     */
    private fun cho(dk: () -> Boolean) {
        val het = System.currentTimeMillis() + 10_000
        while (!dk()) {
            check(System.currentTimeMillis() < het) { "hết giờ chờ" }
            // Each round advances the main looper by 50 ms of simulated time, then sleeps 20 ms of
            // real time so background work can finish and post its result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }
    /**
     * Depth-first search that matches exact text only, skips views that are not shown, and returns
     * the first match in child order.
     */
    private fun tim(v: View, chu: String): TextView? {
        if (v is TextView && v.isShown && v.text.toString() == chu) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) tim(v.getChildAt(i), chu)?.let { return it }
        return null
    }
    /**
     * Unlike tim, this ignores visibility. It can also return v itself.
     */
    private fun <T : View> timKieu(v: View, k: Class<T>): T? {
        if (k.isInstance(v)) return k.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) timKieu(v.getChildAt(i), k)?.let { return it }
        return null
    }
    /** Chạm vào chữ [chu] (hoặc khung chứa nó có bắt chạm). */
    private fun bam(goc: () -> View, chu: String) {
        // While the text is missing, the first RecyclerView is scrolled down 600 px so that rows
        // below the fold get bound. false.also keeps the condition false during the scroll. With
        // no RecyclerView, it simply waits.
        cho { tim(goc(), chu) != null || false.also { timKieu(goc(), androidx.recyclerview.widget.RecyclerView::class.java)?.scrollBy(0, 600) } }
        var v: View = tim(goc(), chu)!!
        // Climbs to the nearest ancestor that has a click listener, because a row's text view
        // usually does not own the click. This assumes such an ancestor exists.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Copies the request log while holding its lock, so callers iterate a snapshot.
     */
    private fun nhan() = synchronized(s.nhan) { s.nhan.toList() }
    private fun hop(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Accepts both AndroidX and platform dialogs. DatePickerDialog is a platform AlertDialog, so
     * it takes the second branch.
     */
    private fun nut(d: Dialog, nut: Int) {
        (if (d is AlertDialog) d.getButton(nut) else (d as android.app.AlertDialog).getButton(nut)).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Copies the server's task JSON under s.k, so assertions read a stable object.
     */
    private fun viecMay(ma: String) = synchronized(s.k) { JSONObject(s.viecTheoMa(ma).toString()) }
    /**
     * Matches queued actions by the "loai" field in the JSON body of any request sent to a
     * /thao-tac path.
     */
    private fun daNhan(loai: String) = nhan().any { it.duong.endsWith("/thao-tac") && JSONObject(it.than).optString("loai") == loai }
    private fun chu(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Mở Hôm nay, chạm việc tên [ten], dựng màn việc từ Intent app vừa mở; [truoc] sửa dữ liệu máy chủ lúc đó. */
    private fun moViec(ma: String, ten: String, truoc: (JSONObject) -> Unit = {}): ActivityController<ViecActivity> {
        s = MoiTruong.batDau()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bam({ main.window.decorView }, ten)
        // truoc edits the server data before the detail screen is built, so the screen's first
        // fetch already sees the change.
        synchronized(s.k) { s.viecTheoMa(ma)!!.let(truoc) }
        val c = Robolectric.buildActivity(ViecActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Ready only when the screen has requested this task from the server and shows its title.
        cho { nhan().any { it.duong == "/api/viec/$ma" } && chu(c.get(), R.id.tvTen) == ten }
        return c
    }

    @Test fun moTuHomNayVaXong() {
        val a = moViec("V102", "Chuẩn bị nội dung họp giao ban tuần") { it.put("ghi_chu", "Ghi từ máy chủ") }.get()
        assertEquals("V102", chu(a, R.id.tvMa))
        // The note comes from truoc's server edit, so it appears only after the fetch completes.
        cho { chu(a, R.id.tvGhiChu) == "Ghi từ máy chủ" }
        assertEquals("0%", chu(a, R.id.tvTienDo))

        a.findViewById<View>(R.id.btnXong).performClick()
        assertTrue(tim(hop().window!!.decorView, "Đánh dấu xong việc?") != null)
        nut(hop(), DialogInterface.BUTTON_POSITIVE)
        cho { chu(a, R.id.btnXong) == "Đã xong" }
        // Progress shows 100% on screen while the server update is still pending; the server check
        // comes afterwards.
        assertEquals("100%", chu(a, R.id.tvTienDo))
        cho { viecMay("V102").optString("tt") == "Xong" }
        assertTrue(daNhan("xong_viec"))
    }

    @Test fun tienDoGhiChuDoiHan() {
        val a = moViec("V104", "Rà soát danh mục hồ sơ lưu trữ").get()
        a.findViewById<View>(R.id.btnTienDo).performClick()
        val d = hop()
        bam({ d.window!!.decorView }, "Đang làm")
        timKieu(d.window!!.decorView, Slider::class.java)!!.value = 40f
        timKieu(d.window!!.decorView, EditText::class.java)!!.setText("Đã gọi phòng Nội vụ")
        nut(d, DialogInterface.BUTTON_POSITIVE)
        cho { chu(a, R.id.tvTienDo) == "40%" }
        cho { viecMay("V104").optInt("tien_do") == 40 }
        assertEquals("Đang làm", viecMay("V104").optString("tt"))
        assertTrue(viecMay("V104").optJSONArray("nhat_ky").toString().contains("Đã gọi phòng Nội vụ"))
        // Waits for this task's queue to drain, so the next action's requests are not mixed with
        // this one's.
        cho { KhoThaoTac.cuaViec(a, "V104").isEmpty() }

        a.findViewById<View>(R.id.btnGhiChu).performClick()
        timKieu(hop().window!!.decorView, EditText::class.java)!!.setText("Chờ số liệu")
        nut(hop(), DialogInterface.BUTTON_POSITIVE)
        // The screen prefixes the new note with a bracketed stamp, so only the ending is compared.
        cho { chu(a, R.id.tvGhiChu).endsWith("] Chờ số liệu") }
        assertEquals("40%", chu(a, R.id.tvTienDo))
        cho { viecMay("V104").optString("ghi_chu") == "Chờ số liệu" }

        // The new due date is today plus 10 days. DatePicker months count from 0, hence monthValue
        // - 1: December is passed as 11.
        val moi = TgVN.homNay().plusDays(10)
        a.findViewById<View>(R.id.btnDoiHan).performClick()
        nut((hop() as DatePickerDialog).apply { updateDate(moi.year, moi.monthValue - 1, moi.dayOfMonth) }, DialogInterface.BUTTON_POSITIVE)
        cho { chu(a, R.id.tvDongHan).startsWith(TgVN.thuNgay(moi)) }
        cho { viecMay("V104").optString("han") == moi.toString() }
    }

    @Test fun viecConVaHenNgayLamSauHan() {
        val a = moViec("V102", "Chuẩn bị nội dung họp giao ban tuần") {
            it.put("viec_con", JSONArray("""[{"stt":1,"ten":"Lập chương trình","tt":"Chưa làm"},{"stt":2,"ten":"Gửi giấy mời","tt":"Chưa làm"}]"""))
        }.get()
        bam({ a.window.decorView }, "Lập chương trình")
        // One of the two subtasks is done, shown as "1/2".
        cho { chu(a, R.id.tvSoBuoc) == "1/2" }
        cho { viecMay("V102").getJSONArray("viec_con").getJSONObject(0).optString("tt") == "Xong" }

        val han = LocalDate.parse(viecMay("V102").optString("han"))
        // A work date two days after the due date triggers the "Ngày làm sau hạn" warning that is
        // checked below.
        val lam = han.plusDays(2)
        a.findViewById<View>(R.id.btnHenNgayLam).performClick()
        val hen = hop()
        bam({ hen.window!!.decorView }, "Chọn ngày khác…")
        nut((hop() as DatePickerDialog).apply { updateDate(lam.year, lam.monthValue - 1, lam.dayOfMonth) }, DialogInterface.BUTTON_POSITIVE)
        // The date picker is now the latest dialog, so the scheduling dialog is confirmed through
        // the reference held in hen.
        nut(hen, DialogInterface.BUTTON_POSITIVE)
        assertTrue(tim(hop().window!!.decorView, "Ngày làm sau hạn") != null)
        // Nothing may be sent before the user confirms the warning.
        assertEquals(0, nhan().count { it.duong.endsWith("/thao-tac") && "hen_ngay_lam" in it.than })
        nut(hop(), DialogInterface.BUTTON_POSITIVE)
        cho { chu(a, R.id.btnHenNgayLam).startsWith("Hẹn làm: ${TgVN.thuDoc(lam)} ${TgVN.ngayNgan(lam)}") }
        cho { viecMay("V102").optString("ngay_lam") == lam.toString() }
    }

    @Test fun giaoThuKyVaXemLenh() {
        val c = moViec("V104", "Rà soát danh mục hồ sơ lưu trữ")
        val a = c.get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvLenh).visibility)
        a.findViewById<View>(R.id.btnGiaoXuLy).performClick()
        val d = hop()
        timKieu(d.window!!.decorView, EditText::class.java)!!.setText("Soạn công văn đôn đốc các phòng nộp hồ sơ")
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polling here replaces the looper idle that nut would do, because the button was clicked
        // directly.
        cho { nhan().any { it.phuongThuc == "POST" && it.duong == "/api/lenh" && "V104" in it.than } }
        cho { KhoThaoTac.cuaViec(a, "V104").isEmpty() }
        // Pausing and resuming makes the screen show the saved command in tvLenh, which was hidden
        // before.
        c.pause().resume()
        cho { chu(a, R.id.tvLenh).contains("Soạn công văn đôn đốc") }
        assertTrue(chu(a, R.id.tvLenh).startsWith("Thư ký"))
    }

    /** V103 bỏ đầu mối/phối hợp (xem đầu lớp). */
    private fun moV103() = moViec("V103", "Trả lời kiến nghị cử tri về tuyến đường liên xã") {
        // Removes the two fields that the class comment says would hang the screen.
        it.remove("dau_moi"); it.remove("phoi_hop")
    }.get()

    @Test fun moTepVanBan() {
        val a = moV103()
        bam({ a.window.decorView }, "Văn bản gốc")
        // The file download runs off the main thread, so the test waits for the next activity
        // start.
        cho { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertTrue(nhan().any { it.duong == "/api/vb/D102/tep/1" })
        // The started intent carries a local file path whose text is the downloaded document
        // content.
        assertEquals("Cử tri xã Tân Lập kiến nghị sửa chữa tuyến đường liên xã.", File(i.getStringExtra("file")!!).readText())
        val xem = Robolectric.buildActivity(VanBanActivity::class.java, i).setup().get()
        // The viewer immediately hands the file to an external app as text/plain through a content
        // URI.
        val ngoai = shadowOf(xem).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, ngoai.action)
        assertEquals("text/plain", ngoai.type)
        assertEquals("content", ngoai.data!!.scheme)
    }

    @Test fun vanBanDiVaDen() {
        val a = moV103()
        a.findViewById<View>(R.id.btnKiemVbDi).performClick()
        cho { tim(hop().window!!.decorView, "Đã kiểm tra xong") != null }
        assertTrue(nhan().any { it.duong == "/api/quet-ioffice" && "vb_di" in it.than && "V103" in it.than })
        // The expected outgoing document is dated yesterday, formatted as dd/MM/yyyy.
        cho { tim(hop().window!!.decorView, "VB đi 88/UBND-KT ngày " + TgVN.homNay().minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))) != null }
        bam({ hop().window!!.decorView }, "Đóng")
        a.findViewById<View>(R.id.btnKiemVbDen).performClick()
        cho { tim(hop().window!!.decorView, "Không thấy thay đổi trên iOffice với văn bản giao 140/HĐND-TT.") != null }
        assertTrue(nhan().any { it.duong == "/api/quet-ioffice" && "vb_den" in it.than && "V103" in it.than })
        bam({ hop().window!!.decorView }, "Đóng")

        bam({ a.window.decorView }, "Đúng, đã trả lời")
        cho { tim(a.window.decorView, "88/UBND-KT") != null }
        // Confirming the match records the outgoing document's number on the server task.
        cho { viecMay("V103").optJSONArray("vb_phat_hanh")?.optJSONObject(0)?.optString("so") == "88/UBND-KT" }
    }

    /** Tab Tuần → nút thêm việc → màn Thêm việc từ Intent app vừa mở. */
    private fun moThemViec(): ThemViecActivity {
        s = MoiTruong.batDau()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bam({ main.window.decorView }, "Tuần")
        // The fragment must be visible before its view can be reached for the add button.
        cho { main.supportFragmentManager.fragments.any { it is TuanFragment && it.isVisible } }
        main.supportFragmentManager.fragments.first { it is TuanFragment }.requireView().findViewById<View>(R.id.btnThemViec).performClick()
        return Robolectric.buildActivity(ThemViecActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }
    /**
     * New personal tasks are identified on the server by nguon "Cá nhân".
     */
    private fun viecMoi() = synchronized(s.k) { s.d.getJSONArray("viec").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.optString("nguon") == "Cá nhân" } }

    @Test fun themViecTuChuVaNhapTayTrong() {
        val t = moThemViec()
        t.findViewById<View>(R.id.btnPhu).performClick()
        assertEquals("Lưu 1 việc", chu(t, R.id.btnChinh))
        // Saving the single empty manual card shows an error on its name field and queues nothing.
        t.findViewById<View>(R.id.btnChinh).performClick()
        assertEquals("Nhập tên việc", timKieu(t.findViewById(R.id.dsDeXuat), EditText::class.java)!!.error)
        assertTrue(KhoThaoTac.ds(t).isEmpty())
        // Bỏ chọn hết thẻ rồi "Nhập lại": nút "Thư ký đọc" bấm được lại.
        timKieu(t.findViewById(R.id.dsDeXuat), android.widget.CheckBox::class.java)!!.performClick()
        // Unchecking the only card disables the main button.
        assertFalse(t.findViewById<View>(R.id.btnChinh).isEnabled)

        t.findViewById<View>(R.id.btnPhu).performClick()
        assertTrue(t.findViewById<View>(R.id.btnChinh).isEnabled)
        t.findViewById<EditText>(R.id.edNoiDung).setText("Nộp báo cáo tháng 20/12\nGọi điện cho phòng Tài chính")
        t.findViewById<View>(R.id.btnChinh).performClick()
        // Two input lines produce two suggested cards after the server parse.
        cho { chu(t, R.id.btnChinh) == "Lưu 2 việc" }
        assertTrue(nhan().any { it.duong == "/api/viec-ca-nhan/phan-tich" && "Gọi điện" in it.than })
        (timKieu(t.findViewById<ViewGroup>(R.id.dsDeXuat).getChildAt(1), android.widget.CheckBox::class.java))!!.performClick()
        assertEquals("Lưu 1 việc", chu(t, R.id.btnChinh))
        t.findViewById<View>(R.id.btnChinh).performClick()
        cho { t.isFinishing }
        cho { viecMoi().size == 1 }
        assertEquals("Nộp báo cáo tháng", viecMoi()[0].optString("ten"))
        // "20/12" has no year, so the saved due date uses the current year.
        assertEquals("${TgVN.homNay().year}-12-20", viecMoi()[0].optString("han"))
    }

    @Test fun themViecTuTep() {
        val t = moThemViec()
        val f = File(t.cacheDir, "anh/ds-viec.txt").apply { parentFile!!.mkdirs(); writeText("Họp chi bộ 18/12\n") }
        val kho = "${t.packageName}.tep"
        Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java)
            .create(android.content.pm.ProviderInfo().apply { authority = kho; grantUriPermissions = true })
        // FileProvider is registered under packageName.tep, and the URI's input stream is
        // registered so the screen can read the file.
        val uri = androidx.core.content.FileProvider.getUriForFile(t, kho, f)
        shadowOf(t.contentResolver).registerInputStream(uri, f.inputStream())
        t.findViewById<View>(R.id.btnTep).performClick()
        val yc = shadowOf(t).nextStartedActivityForResult
        // Delivers the picked URI as the result of the file-picker request.
        shadowOf(t).receiveResult(yc.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
        cho { chu(t, R.id.tvTep).startsWith("ds-viec.txt") }
        t.findViewById<View>(R.id.btnChinh).performClick()
        cho { chu(t, R.id.btnChinh) == "Lưu 1 việc" }
        assertTrue(nhan().any { it.duong == "/api/viec-ca-nhan/phan-tich" && "ds-viec.txt" in it.than })
        t.findViewById<View>(R.id.btnChinh).performClick()
        cho { viecMoi().size == 1 }
        assertEquals("Họp chi bộ", viecMoi()[0].optString("ten"))
    }
}
