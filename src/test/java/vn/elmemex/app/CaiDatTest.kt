/*
 * Runs Robolectric tests that drive the Settings tab of MainActivity end to end. Each test calls
 * mo() first, which starts the fake environment (MoiTruong.batDau), creates the activity, opens
 * the Settings tab and expands one block. It also sets s, hd and v, which every helper relies on.
 * Because work runs on background threads, tests poll with cho() until the fake server's recorded
 * requests (s.nhan), the fake calendar provider, WorkManager, toasts or dialogs reach the expected
 * state. Data on the fake server lives in s.d and is only touched inside synchronized(s.k). dong()
 * runs after each test to cancel work and close the activity.
 */
package vn.elmemex.app

import android.app.Application
import android.app.TimePickerDialog
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.CalendarContract
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Tab Cài đặt: mỗi việc của người dùng đi từ MainActivity, qua thanh dưới, tới máy chủ giả / lịch giả. */
@RunWith(RobolectricTestRunner::class)
class CaiDatTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The fake server returned by MoiTruong.batDau. Tests read its request log s.nhan and its data
     * s.d, which is guarded by s.k.
     */
    private lateinit var s: MayChuGia
    private lateinit var hd: MainActivity
    private lateinit var v: View
    /**
     * Nullable so that dong() still runs when mo() failed before the activity was built.
     */
    private var mh: ActivityController<MainActivity>? = null

    /** Đóng màn và dừng việc nền của bài này, để kết quả đến muộn (Toast, đồng bộ) không rơi vào bài sau. */
    @After fun dong() {
        // Work is cancelled before the activity is torn down, and MoiTruong.ket runs last, after
        // the activity is destroyed.
        WorkManager.getInstance(app).cancelAllWork()
        mh?.pause()?.stop()?.destroy()
        MoiTruong.ket()
    }

    /** Mở app, bấm tab Cài đặt ở thanh dưới, chạm hàng đầu của khối [k]. */
    private fun mo(k: CaiDatFragment.Khoi, truoc: () -> Unit = {}) {
        s = MoiTruong.batDau()
        // truoc runs after the environment starts but before the activity exists, so queued
        // operations, permissions or settings it sets up are seen on the first draw.
        truoc()
        mh = Robolectric.buildActivity(MainActivity::class.java).setup()
        hd = mh!!.get()
        hd.findViewById<View>(R.id.tab_cai_dat).performClick()
        v = hd.supportFragmentManager.findFragmentByTag("cai_dat")!!.requireView()
        bam(k.dau)
        // Clicking the block header must make the block's body visible; otherwise the test fails
        // here.
        assertTrue(v.findViewById<View>(k.than).isShown)
    }

    /**
     * performClick returns true only when a click listener ran, so a button with no handler also
     * fails the test.
     */
    private fun bam(id: Int) { assertTrue(v.findViewById<View>(id).performClick()) }
    private fun chu(id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Chờ (tối đa [giay] giây) tới khi [dk] đúng, cho luồng chính chạy giữa các lần hỏi. */
    private fun cho(giay: Long = 10, dk: () -> Boolean) {
        // Each pass advances the main looper clock by 50 ms, running due tasks, and then sleeps 20
        // ms so background threads can progress. Past the deadline (10 s by default), check throws
        // "hết giờ chờ".
        val het = System.currentTimeMillis() + giay * 1000
        while (!dk()) {
            check(System.currentTimeMillis() < het) { "hết giờ chờ" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    /**
     * showedToast matches any toast shown so far in the test, not only the latest one.
     */
    private fun choToast(chu: String) = cho { ShadowToast.showedToast(chu) }

    /** Hộp thoại đang mở (sau khi luồng chính chạy hết). */
    private fun hop(): AlertDialog { cho { ShadowDialog.getLatestDialog()?.isShowing == true }; return ShadowDialog.getLatestDialog() as AlertDialog }

    /**
     * Builds the row view from the adapter and sends it as a list item click, using the position
     * as the id.
     */
    private fun chonDong(d: AlertDialog, i: Int) { d.listView.performItemClick(d.listView.adapter.getView(i, null, d.listView), i, i.toLong()) }

    /**
     * toList takes a snapshot because background threads may still be appending. The path match is
     * a prefix, so a path with a query string still matches.
     */
    private fun daNhan(pt: String, duong: String) = s.nhan.toList().any { it.phuongThuc == pt && it.duong.startsWith(duong) }

    /** Tiêu đề các sự kiện trong lịch giả. */
    private fun suKienLich(): List<String> = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE),
        null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** Tiêu đề các sự kiện máy chủ muốn có trên lịch (cùng khoảng ngày DongBoLich hỏi). */
    private fun suKienMayChu(): List<String> {
        // Uses the same window as the calendar sync, from 14 days back to 90 days ahead, taken
        // straight from the fake server as the expected set.
        val n = TgVN.homNay()
        val a = MayChu.lich(app, n.minusDays(14).toString(), n.plusDays(90).toString()).json()!!.getJSONArray("su_kien")
        return List(a.length()) { a.getJSONObject(it).getString("tieu_de") }
    }

    @Test
    fun batDongBoLich() {
        mo(CaiDatFragment.Khoi.LICH)
        assertEquals("Đang tắt", chu(R.id.tvTrangThaiLich))
        bam(R.id.swLich)
        // -1 means no calendar has been chosen yet.
        cho { DongBoLich.bat(app) && DongBoLich.idLich(app) != -1L }
        assertEquals("Thư ký", DongBoLich.tenLich(app))
        // Turning sync on must register the unique periodic work named "dong-bo-lich-6-gio".
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dong-bo-lich-6-gio").get().isEmpty())
        // Bật là chạy ngay một lần: hạn việc và lịch họp hiện trên lịch của máy.
        val muon = suKienMayChu()
        assertTrue(muon.isNotEmpty())
        // Both title lists are sorted, because the provider returns rows in no fixed order.
        cho { suKienLich().sorted() == muon.sorted() }
        assertEquals("Bật", chu(R.id.chipLich))
    }

    @Test
    fun chonLichVaDongBoNgay() {
        mo(CaiDatFragment.Khoi.LICH)
        bam(R.id.btnChonLich)
        val d = hop()
        // The first row is the fake account's primary calendar.
        assertEquals("Thư ký · ${vn.elmemex.stubs.LichGia.TAI_KHOAN} (chính)", d.listView.adapter.getItem(0).toString())
        chonDong(d, 0)
        cho { DongBoLich.idLich(app) != -1L }
        bam(R.id.swLich)
        cho { DongBoLich.bat(app) }
        bam(R.id.btnDongBoLich)
        val muon = suKienMayChu().sorted()
        cho { suKienLich().sorted() == muon }
        choToast("Đã đồng bộ lịch")
    }

    @Test
    fun taiLaiLoiNhac() {
        mo(CaiDatFragment.Khoi.NHAC)
        bam(R.id.btnTaiNhac)
        choToast("Đã tải và hẹn lại lời nhắc")
        assertTrue(daNhan("GET", "/api/nhac"))
        // Requires a positive count at the start of the text, such as "3 lời nhắc đang hẹn", as
        // well as the last-load line.
        cho { Regex("^[1-9]\\d* lời nhắc đang hẹn").containsMatchIn(chu(R.id.tvLoiNhac)) && "Tải lần cuối" in chu(R.id.tvLoiNhac) }
        assertTrue(KhoNhac.doc(app).isNotEmpty())
    }

    @Test
    fun hangChoBoMotThuLaiPhanCon() {
        // Pauses the operation at the error threshold, so it counts as stuck in the queue.
        fun dung(t: ThaoTac) = t.copy(tamDung = true, soLanLoi = QuyTacHangCho.NGUONG_LOI, loiCuoi = "Máy chủ lỗi (500)")
        val bo = dung(ThaoTac.moi("V101", "xong_viec"))
        val ghi = dung(ThaoTac.moi("V102", "ghi_chu", noiDung = "Đã gọi điện"))
        val doi = dung(ThaoTac.moi("V102", "doi_han", hanMoi = TgVN.homNay().plusDays(3).toString()))
        // The operations are added inside truoc, so the queue block is already drawn with all 3
        // when the block opens.
        mo(CaiDatFragment.Khoi.KET_NOI) { listOf(bo, ghi, doi).forEach { KhoThaoTac.them(app, it) } }
        val ds = v.findViewById<LinearLayout>(R.id.dsHangDoi)
        assertTrue(v.findViewById<View>(R.id.khungHangCho).isShown)
        assertEquals("3 thao tác chưa đồng bộ được", chu(R.id.tvHangDoi))
        assertEquals(3, ds.childCount)
        // Bỏ thao tác đầu.
        bam(R.id.btnBoHangDoi)
        val d = hop()
        // The first choice is the V101 xong_viec operation.
        assertTrue(d.listView.adapter.getItem(0).toString().startsWith("Đánh dấu Xong"))
        chonDong(d, 0)
        cho { ds.childCount == 2 }
        // The two remaining operations keep their original order.
        assertEquals(listOf(ghi.id, doi.id), KhoThaoTac.ds(app).map { it.id })
        // Chạm dòng còn lại đầu tiên: gửi lại nó và thao tác sau của cùng việc.
        assertTrue(ds.getChildAt(0).performClick())
        choToast("Đang gửi lại 2 thao tác")
        cho { KhoThaoTac.ds(app).isEmpty() }
        assertTrue(daNhan("POST", "/api/viec/V102/thao-tac"))
        // The dropped V101 operation must never reach the server.
        assertFalse(daNhan("POST", "/api/viec/V101/thao-tac"))
        cho { !v.findViewById<View>(R.id.khungHangCho).isShown }
    }

    @Test
    fun chonMoHinhAi() {
        mo(CaiDatFragment.Khoi.AI)
        cho { chu(R.id.tvMoHinh) == "Tự động" }
        bam(R.id.hangMoHinh)
        val d = hop()
        // Compares only the label before " — ".
        assertEquals(listOf("Tự động", "Nhanh", "Kỹ"), List(3) { d.listView.adapter.getItem(it).toString().substringBefore(" — ") })
        chonDong(d, 2)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        choToast("Đã chọn Kỹ")
        assertTrue(s.nhan.toList().any { it.phuongThuc == "POST" && it.duong == "/api/ai/mo-hinh" && "\"ky\"" in it.than })
        // The choice must be stored in the server data under mo_hinh.cua_toi.
        assertEquals("ky", synchronized(s.k) { s.d.getJSONObject("mo_hinh").getString("cua_toi") })
        cho { chu(R.id.tvMoHinh) == "Kỹ" }
    }

    @Test
    fun diaChiVaKiemBanQuyen() {
        val bq = MoiTruong.banQuyen
        // Như máy mới cài: chưa có địa chỉ máy chủ bản quyền riêng.
        mo(CaiDatFragment.Khoi.BAN_QUYEN) { BanQuyen.datTriThuc(app, null) }
        val ed = v.findViewById<EditText>(R.id.edTriThuc)
        assertEquals("", ed.text.toString())
        ed.setText(bq.goc.removePrefix("https://") + "/")
        bam(R.id.btnLuuTriThuc)
        assertEquals(bq.goc, BanQuyen.triThuc(app))
        assertEquals(bq.goc, ed.text.toString())
        bam(R.id.btnKiemBq)
        // The refusal text produced by the fake licence server, expected in both the toast and the
        // error line.
        val lyDo = "Máy chủ bản quyền giả: không cấp bản quyền cho GET /api/v1/trang-thai"
        cho { ShadowToast.getTextOfLatestToast()?.toString()?.contains(lyDo) == true }
        assertTrue(bq.nhan.toList().any { it.duong == "/api/v1/trang-thai" })
        cho { chu(R.id.tvBqLoi).contains(lyDo) && v.findViewById<View>(R.id.tvBqLoi).isShown }
    }

    @Test
    fun xemNhatKyHomNay() {
        mo(CaiDatFragment.Khoi.NANG_CAO)
        NhatKy.i("thu", "dòng nhật ký thử của Cài đặt")
        // Log lines go to one file per day under filesDir/nhatky.
        val tep = File(app.filesDir, "nhatky/app-${TgVN.homNay()}.txt")
        cho { tep.exists() && "dòng nhật ký thử của Cài đặt" in tep.readText() }
        bam(R.id.btnNhatKy)
        cho { "dòng nhật ký thử của Cài đặt" in chu(R.id.dsNhatKy) }
        assertTrue(v.findViewById<View>(R.id.khNhatKy).isShown)
    }

    @Test
    fun kiemVaTaiBanMoi() {
        mo(CaiDatFragment.Khoi.CAP_NHAT)
        val daHien = mutableListOf<String>()
        // Records every text the status line takes, so the short-lived progress text can be
        // checked after it has been replaced.
        v.findViewById<TextView>(R.id.tvCapNhat).doAfterTextChanged { daHien += it.toString() }
        bam(R.id.btnKiemCapNhat)
        val d = hop()
        assertTrue(daNhan("GET", "/api/app/phien-ban"))
        assertEquals("Có bản mới 0.8.12", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        cho { chu(R.id.tvCapNhat) == "Đã tải bản 0.8.12 — đang mở trình cài đặt" }
        assertTrue(daNhan("GET", "/api/app/tai"))
        assertTrue(daHien.toString(), "Đang tải bản 0.8.12… 100%" in daHien)
        val cai = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, cai.action)
        assertEquals("application/vnd.android.package-archive", cai.type)
        // The installer receives a FileProvider content URI for the downloaded APK in
        // cacheDir/cap_nhat.
        assertEquals("content://vn.elmemex.app.tep/dem/cap_nhat/thu-ky-35.apk", cai.dataString)
        assertTrue(File(app.cacheDir, "cap_nhat/thu-ky-35.apk").length() > 0)
    }

    @Test
    fun layMaDatLaiMatKhauWeb() {
        mo(CaiDatFragment.Khoi.TAI_KHOAN)
        bam(R.id.btnLayMaDatLai)
        cho { v.findViewById<View>(R.id.tvMaDatLai).isShown }
        assertTrue(daNhan("POST", "/api/tai-khoan-web/ma-dat-lai"))
        // Expects the code split into two groups of 3 digits, an expiry line, and a username line
        // whose value is compared below.
        val m = Regex("^Mã đặt lại mật khẩu web: \\d{3} \\d{3}\nHết hạn .+\nTên đăng nhập: (.+)$").find(chu(R.id.tvMaDatLai))
        assertEquals(CaiDat.tenDangNhap(app), m!!.groupValues[1])
    }

    @Test
    fun dangXuat() {
        // A paused operation is queued first so the test can check that logging out empties the
        // queue.
        mo(CaiDatFragment.Khoi.TAI_KHOAN) { KhoThaoTac.them(app, ThaoTac.moi("V101", "ghi_chu", noiDung = "x").copy(tamDung = true)) }
        val khoa = CaiDat.khoa(app)
        bam(R.id.btnDangXuat)
        hop().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        choToast("Đã đăng xuất")
        assertTrue(daNhan("POST", "/api/dang-xuat"))
        // The session key must be gone from the server's list of keys.
        assertTrue(synchronized(s.k) { (0 until s.d.getJSONArray("khoa").length()).none { s.d.getJSONArray("khoa").getJSONObject(it).getString("khoa") == khoa } })
        assertFalse(CaiDat.daCauHinh(app))
        assertTrue(KhoThaoTac.ds(app).isEmpty())
        assertEquals("Chưa đăng nhập", chu(R.id.tvTaiKhoan))
        // After logging out, the bottom bar returns to the Today tab and the login screen is
        // started.
        assertEquals(R.id.tab_hom_nay, hd.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.dieuHuong).selectedItemId)
        assertEquals(DangNhapActivity::class.java.name, shadowOf(hd).nextStartedActivity.component!!.className)
    }

    /** Sự kiện của một lịch trong lịch giả. */
    private fun suKienCua(lich: Long) = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
        "${CalendarContract.Events.CALENDAR_ID}=?", arrayOf("$lich"), null)!!.use { it.count }

    @Test
    fun doiLichDichRoiTatCoXoaSuKien() {
        mo(CaiDatFragment.Khoi.LICH)
        bam(R.id.swLich)
        cho { DongBoLich.idLich(app) != -1L }
        val cu = DongBoLich.idLich(app)
        val n = suKienMayChu().size
        cho { suKienCua(cu) == n }
        // Adds a second, non-primary calendar owned by the same account.
        val moi = android.content.ContentUris.parseId(app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, android.content.ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Công việc"); put(CalendarContract.Calendars.ACCOUNT_NAME, vn.elmemex.stubs.LichGia.TAI_KHOAN)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google"); put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.IS_PRIMARY, 0); put(CalendarContract.Calendars.CALENDAR_COLOR, 0)
        })!!)
        // Chọn lịch khác khi đang bật: dọn lịch cũ, đồng bộ ngay vào lịch mới.
        bam(R.id.btnChonLich)
        val d = hop()
        // Found by label, because the row order depends on the provider.
        val i = List(d.listView.adapter.count) { d.listView.adapter.getItem(it).toString() }.indexOfFirst { it.startsWith("Công việc") }
        chonDong(d, i)
        // The old calendar is emptied, and the new one gets the same number of events.
        cho { suKienCua(cu) == 0 && suKienCua(moi) == n }
        assertEquals(moi, DongBoLich.idLich(app))
        choToast("Đã đồng bộ lịch")
        // Tắt và xoá sự kiện app đã tạo.
        bam(R.id.swLich)
        // Turning sync off asks for confirmation before deleting events.
        hop().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        cho { suKienCua(moi) == 0 }
        assertFalse(DongBoLich.bat(app))
        cho { chu(R.id.tvTrangThaiLich) == "Đang tắt" }
        // After turning off, every run of the periodic work must be in a finished state.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dong-bo-lich-6-gio").get().all { it.state.isFinished })
    }

    @Test
    fun batLichKhiChuaCoQuyenRoiCapQuyen() {
        val quyen = arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        mo(CaiDatFragment.Khoi.LICH) { shadowOf(app).denyPermissions(*quyen) }
        bam(R.id.swLich)
        cho { DongBoLich.bat(app) }
        assertEquals("Chưa cấp quyền lịch", chu(R.id.tvTrangThaiLich))
        assertTrue(v.findViewById<View>(R.id.btnQuyenLich).isShown)
        val xin = shadowOf(hd).lastRequestedPermission
        assertEquals(quyen.toSet(), xin.requestedPermissions.toSet())
        // Người dùng cho phép: lịch mặc định được chọn và đồng bộ ngay.
        shadowOf(app).grantPermissions(*quyen)
        // An IntArray of zeros means every permission was granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        hd.onRequestPermissionsResult(xin.requestCode, xin.requestedPermissions, IntArray(xin.requestedPermissions.size))
        val muon = suKienMayChu().sorted()
        cho { suKienLich().sorted() == muon }
        assertEquals("Thư ký", DongBoLich.tenLich(app))
        choToast("Đã đồng bộ lịch")
        assertFalse(v.findViewById<View>(R.id.btnQuyenLich).isShown)
    }

    @Test
    fun moCapNhatTuThongBaoKiemNen() {
        mo(CaiDatFragment.Khoi.CAP_NHAT)
        // Mở app là kiểm nền bản mới (KiemCapNhatWorker): có bản 35 thì lưu và báo.
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The notification title is produced by the background check that runs when the app opens.
        cho { nm.allNotifications.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Có bản mới 0.8.12" } }
        assertEquals(35, CapNhatApp.banMoiNhatDaLuu(app)!!.versionCode)
        // The notified version is recorded, so the same version is not announced twice.
        assertEquals(35, CaiDat.banDaBao(app))
        val tb = nm.allNotifications.first { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Có bản mới 0.8.12" }
        // Chạm thông báo: màn chính mở thẳng khối Cập nhật của Cài đặt và hỏi bản mới.
        val hd2 = Robolectric.buildActivity(MainActivity::class.java, shadowOf(tb.contentIntent).savedIntent).setup().get()
        v = hd2.supportFragmentManager.findFragmentByTag("cai_dat")!!.requireView()
        assertTrue(v.findViewById<View>(R.id.thanCapNhat).isShown)
        assertEquals("Có bản mới", chu(R.id.chipCapNhat))
        assertEquals("Có bản mới 0.8.12", hop().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun kiemCapNhatKhongCoBanMoiVaTaiLoi() {
        mo(CaiDatFragment.Khoi.CAP_NHAT)
        // Removing "app" makes the server look as if there is no release.
        val appMoi = synchronized(s.k) { s.d.remove("app") as org.json.JSONObject }
        bam(R.id.btnKiemCapNhat)
        choToast("Máy chủ chưa có bản phát hành")
        // A release with the running build's own version code counts as nothing newer.
        synchronized(s.k) { s.d.put("app", org.json.JSONObject(appMoi.toString()).put("version_code", BuildConfig.VERSION_CODE)) }
        // Waits until the previous check has finished and re-enabled the button.
        cho { v.findViewById<View>(R.id.btnKiemCapNhat).isEnabled }
        bam(R.id.btnKiemCapNhat)
        choToast("Đang dùng bản mới nhất")
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        // Có bản mới nhưng tải hỏng (máy chủ không còn tệp): báo lỗi, không mở trình cài đặt.
        synchronized(s.k) { s.d.put("app", appMoi) }
        bam(R.id.btnKiemCapNhat)
        val d = hop()
        // The release is removed only after the dialog is shown, so the check succeeds and the
        // download then fails.
        synchronized(s.k) { s.d.remove("app") }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        choToast("Không tải được bản 0.8.12 — thử lại sau")
        assertEquals("Không tải được bản 0.8.12 — thử lại sau", chu(R.id.tvCapNhat))
        assertTrue(v.findViewById<View>(R.id.btnKiemCapNhat).isEnabled)
        // No installer activity may have been started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun dongBoLaiTheoMayChuVaDoiHanKeoTrenLich() {
        mo(CaiDatFragment.Khoi.LICH)
        bam(R.id.swLich)
        cho { DongBoLich.bat(app) && suKienLich().sorted() == suKienMayChu().sorted() }
        val n = TgVN.homNay()
        fun viec(ma: String) = s.d.getJSONArray("viec").let { a -> List(a.length()) { a.getJSONObject(it) } }.first { it.getString("ma") == ma }
        // Server-side changes: V104 becomes due in 4 days, and V103 is cancelled.
        synchronized(s.k) { viec("V104").put("han", n.plusDays(4).toString()); viec("V103").put("tt", "Hủy") }
        // Người dùng kéo hạn V107 (cả ngày) sang hôm sau trên lịch của máy.
        val ngay = 86_400_000L
        fun batDau(ma: String) = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID, CalendarContract.Events.DTSTART),
            "${CalendarContract.Events.DESCRIPTION} LIKE ?", arrayOf("%#TKAW:han-$ma"), null)!!.use { c -> if (c.moveToFirst()) c.getLong(0) to c.getLong(1) else null }
        val (id107, bd107) = batDau("V107")!!
        app.contentResolver.update(android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id107), android.content.ContentValues().apply {
            // Moves the all-day event by one day: the start becomes start + 1 day and the end
            // becomes start + 2 days.
            put(CalendarContract.Events.DTSTART, bd107 + ngay); put(CalendarContract.Events.DTEND, bd107 + 2 * ngay)
        }, null, null)
        assertTrue(batDau("V103") != null)
        bam(R.id.btnDongBoLich)
        // All-day events are stored at UTC midnight, so the expected start is today + 4 at 00:00
        // UTC.
        val han104 = n.plusDays(4).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
        cho { batDau("V104")?.second == han104 && batDau("V103") == null }
        choToast("Đã đồng bộ lịch")
        // The event the user dragged keeps its new date instead of being reset to the server's
        // date.
        assertEquals(bd107 + ngay, batDau("V107")!!.second)
        // The drag must be sent to the server as a han_moi of today plus 10 days.
        cho { s.nhan.toList().any { it.duong == "/api/viec/V107/thao-tac" && "\"han_moi\":\"${n.plusDays(10)}\"" in it.than } }
    }

    /** Các dòng chẩn đoán đọc to đang hiện, và nút [nhan] của chúng. */
    private fun chanDoan(): List<TextView> = v.findViewById<LinearLayout>(R.id.dsChanDoan).let { ds -> List(ds.childCount) { ds.getChildAt(it) as TextView } }
    /**
     * single fails unless exactly one button carries the label.
     */
    private fun nutChanDoan(nhan: String) = chanDoan().single { it is android.widget.Button && it.text == nhan }

    @Test
    fun kiemDocToVaCheDoHop() {
        val am = app.getSystemService(AudioManager::class.java)
        mo(CaiDatFragment.Khoi.NHAC) {
            // Alarm volume is set to 1 and accessibility volume to 5. Quiet hours are set to
            // 0:00–0:00 and Sunday quiet is turned off before the activity starts.
            am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0); am.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 5, 0)
            CaiDat.datYenLang(app, "0:00", "0:00"); CaiDat.datYenLangChuNhat(app, false)
        }
        assertEquals("Chưa kiểm — bấm Đọc thử", chu(R.id.tvGiong))
        // Đọc thử: kiểm bộ đọc của máy (có một giọng Việt) và đọc câu thử.
        val vi = Locale("vi", "VN")
        ShadowTextToSpeech.addLanguageAvailability(vi)
        ShadowTextToSpeech.addVoice(Voice("vi-vn-x-gft-local", vi, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        bam(R.id.btnDocThu)
        assertTrue(chanDoan().any { it.text == "Đang kiểm bộ đọc…" })
        // The shadow TTS engine does not call its init listener, so the test reports success by
        // hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener?.onInit(TextToSpeech.SUCCESS)
        cho { chanDoan().any { it.text == "Đã phát xong câu thử" } }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.contains("đọc thử"))
        assertTrue(chanDoan().any { it.text == "Có giọng tiếng Việt (1 giọng)" })
        assertTrue(chu(R.id.tvGiong).startsWith("Có giọng Việt · báo thức nhỏ (1/"))
        assertEquals("1 chỗ cần xem", chu(R.id.tvTrangThaiDoc))
        // Nút "Chỉnh âm lượng" nâng âm lượng báo thức.
        nutChanDoan("Chỉnh âm lượng").performClick()
        // The button raises the alarm volume by one step, from 1 to 2.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        // Chế độ họp 1 giờ: lời nhắc tới giờ chỉ hiện bảng chữ, không đọc.
        bam(R.id.btnHop1)
        // Meeting mode must end between 3,590,000 and 3,600,000 ms from now, which is one hour
        // less up to 10 s of elapsed time.
        assertTrue(CaiDat.dangHop(app) && CaiDat.hopDen(app) - System.currentTimeMillis() in 3_590_000L..3_600_000L)
        assertTrue(chu(R.id.tvHop).startsWith("Chế độ họp: bật tới "))
        val nhac = JSONObject().put("id", "thu-hop").put("luc", TgVN.isoBayGio()).put("khan", true)
            .put("tieu_de", "Họp giao ban").put("cau_doc", "Đến giờ họp giao ban")
        app.sendBroadcast(Intent(app, NhacReceiver::class.java).setAction(HenNhac.ACTION_NHAC).putExtra(HenNhac.EXTRA_NHAC, nhac.toString()))
        // Drains every started activity, looking for the text board BangChu.
        cho { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == BangChu::class.java.name } }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.none { "giao ban" in it })
        nutChanDoan("Tắt họp").performClick()
        assertFalse(CaiDat.dangHop(app))
        assertEquals("Chế độ họp: tắt", chu(R.id.tvHop))
        // Tắt đọc to rồi bật lại từ dòng chẩn đoán.
        bam(R.id.swDocTo)
        // The "Bật" button only appears among the diagnostic rows while reading aloud is off.
        nutChanDoan("Bật").performClick()
        assertTrue(CaiDat.docTo(app) && v.findViewById<android.widget.CompoundButton>(R.id.swDocTo).isChecked)
    }

    @Test
    fun gioYenLang() {
        mo(CaiDatFragment.Khoi.NHAC)
        fun chonGio(nut: Int, h: Int, m: Int) {
            bam(nut)
            cho { (ShadowDialog.getLatestDialog() as? TimePickerDialog)?.isShowing == true }
            val d = ShadowDialog.getLatestDialog() as TimePickerDialog
            d.updateTime(h, m); d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        chonGio(R.id.btnYlTu, 22, 15)
        chonGio(R.id.btnYlDen, 5, 5)
        // Hours are stored without a leading zero, as in "5:05".
        assertEquals("22:15" to "5:05", CaiDat.yenLangTu(app) to CaiDat.yenLangDen(app))
        assertEquals("Từ 22:15", chu(R.id.btnYlTu))
        fun luc(ngay: LocalDate, h: Int, m: Int) = ngay.atTime(h, m).atZone(TgVN.MUI).toInstant().toEpochMilli()
        // 16 December 2026 is a Wednesday, and 20 December 2026 is a Sunday.
        val thu4 = LocalDate.of(2026, 12, 16)
        // The window 22:15–5:05 crosses midnight. 23:00 is inside, 22:00 is before the start, and
        // 5:05 the next morning is already outside.
        assertTrue(TgVN.trongGioYenLang(app, luc(thu4, 23, 0)))
        assertFalse(TgVN.trongGioYenLang(app, luc(thu4, 22, 0)))
        assertFalse(TgVN.trongGioYenLang(app, luc(thu4.plusDays(1), 5, 5)))
        // Chủ nhật cả ngày yên lặng cho tới khi tắt công tắc.
        val cn = LocalDate.of(2026, 12, 20)
        // With no changes, the whole of Sunday is quiet.
        assertTrue(TgVN.trongGioYenLang(app, luc(cn, 12, 0)))
        bam(R.id.swChuNhat)
        // Tapping the switch turns Sunday quiet off.
        assertFalse(TgVN.trongGioYenLang(app, luc(cn, 12, 0)))
    }
}
