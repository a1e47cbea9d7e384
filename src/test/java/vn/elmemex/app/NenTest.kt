package vn.elmemex.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.CalendarContract
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Phần nền: dịch vụ theo dõi, lời nhắc, khởi động lại, hàng chờ, lịch, xác nhận, quét — từ lúc mở app. */
@RunWith(RobolectricTestRunner::class)
class NenTest {
    @After fun ket() = MoiTruong.ket()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Chờ [dk] đúng, chạy looper chính giữa các lần hỏi. */
    private fun cho(giay: Int = 15, dk: () -> Boolean) {
        val het = System.currentTimeMillis() + giay * 1000L
        while (!dk()) {
            check(System.currentTimeMillis() < het) { "hết $giay s chờ" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30)
        }
    }

    private fun MayChuGia.dem(duong: String) = nhan.toList().count { it.duong.startsWith(duong) }

    /** id lời nhắc của các báo thức đang hẹn. */
    private fun baoThuc() = am.scheduledAlarms.mapNotNull { shadowOf(it.operation).savedIntent.data?.lastPathSegment }

    /** Bộ đọc TextToSpeech mà DocTo đang giữ (một cho cả tiến trình). */
    private fun boDoc() = DocTo::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(DocTo) as TextToSpeech?

    /** Mở app đã ghép; lấy yêu cầu bật dịch vụ theo dõi mà app gửi đi và chạy nó. */
    private fun moApp(): ServiceController<DichVuTheoDoi> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val y = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DichVuTheoDoi::class.java.name }
        return Robolectric.buildService(DichVuTheoDoi::class.java, y).create().startCommand(0, 1)
    }

    @Test
    fun dichVuTheoDoi() {
        val s = MoiTruong.batDau()
        val dv = moApp()
        try {
            assertEquals(ThongBao.ID_THEO_DOI, shadowOf(dv.get()).lastForegroundNotificationId)
            val mai = java.time.LocalDate.now(TgVN.MUI).plusDays(1)
            cho { "ban-tin-sang-$mai" in baoThuc() }
            cho { s.dem("/api/cho-thay-doi?moc=1") > 0 }
            cho { "han-V102" in baoThuc() }
            // Trên máy chủ (từ nơi khác), V107 dời hạn vào tuần này, V102 ra khỏi tuần: mốc thay đổi tăng.
            val truoc = s.dem("/api/hom-nay")
            synchronized(s.k) { val v = s.d.getJSONArray("viec").let { v -> (0 until v.length()).map { v.getJSONObject(it) } }
                v.first { it.getString("ma") == "V107" }.put("han", mai.plusDays(1).toString())
                v.first { it.getString("ma") == "V102" }.put("han", mai.plusDays(20).toString()); s.doi() }
            cho { "han-V107" in baoThuc() && "han-V102" !in baoThuc() }
            cho { s.dem("/api/hom-nay") > truoc }
            cho { CaiDat.mocThayDoi(app) == synchronized(s.k) { s.d.getLong("moc") } }
            // Bỏ ghép khi dịch vụ đang chạy: vòng chờ tự dừng dịch vụ.
            CaiDat.boGhep(app)
            cho { shadowOf(dv.get()).isStoppedBySelf }
        } finally { dv.destroy() }
    }

    @Test
    fun nhacBaoThucVaNhacLai() {
        MoiTruong.batDau()
        CaiDat.datYenLang(app, "00:00", "00:00"); CaiDat.datYenLangChuNhat(app, false)
        val dv = moApp()
        try {
            val id = "ban-tin-sang-" + java.time.LocalDate.now(TgVN.MUI).plusDays(1)
            cho { id in baoThuc() }
            boDoc()?.let { shadowOf(it).clearLastSpokenText() }
            am.fireAlarm(am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.data?.lastPathSegment == id })
            cho { nm.allNotifications.any { it.extras.getString("android.title") == "Bản tin sáng" } }
            val tb = nm.allNotifications.first { it.extras.getString("android.title") == "Bản tin sáng" }
            val cau = tb.extras.getCharSequence("android.text").toString()
            // Đọc to đang bật (mặc định): bộ đọc của máy mở xong thì câu của thông báo được đọc (qua chuẩn hoá DocChuan).
            cho { boDoc() != null }
            val tts = shadowOf(boDoc())
            if (tts.lastSpokenText == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            cho { tts.lastSpokenText != null }
            assertTrue(tts.lastSpokenText.startsWith(cau.substringBefore('.')))
            // Bấm "Nhắc lại" trên thông báo: báo thức mới sau 10 phút, thông báo gỡ.
            val bam = System.currentTimeMillis()
            tb.actions.single { it.title.startsWith("Nhắc lại") }.actionIntent.send()
            cho { baoThuc().any { it.startsWith("$id~lai") } }
            val lai = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.data!!.lastPathSegment!!.startsWith("$id~lai") }
            assertTrue(lai.triggerAtTime - bam in 600_000L..630_000L)
            assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "Bản tin sáng" })
            assertEquals("Sẽ nhắc lại sau 10 phút", ShadowToast.getTextOfLatestToast())
        } finally { dv.destroy() }
    }

    @Test
    fun khoiDongLaiMay() {
        MoiTruong.batDau()
        val mai = "ban-tin-sang-" + java.time.LocalDate.now(TgVN.MUI).plusDays(1)
        moApp().apply { cho { mai in baoThuc() } }.destroy()
        // Máy tắt: mọi báo thức và dịch vụ mất. Máy bật lại: hệ thống gửi BOOT_COMPLETED.
        am.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        while (shadowOf(app).nextStartedService != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        cho { mai in baoThuc() }
        assertEquals(DichVuTheoDoi::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        val wm = WorkManager.getInstance(app)
        cho { wm.getWorkInfosForUniqueWork("giam-sat-15-phut").get().isNotEmpty() && wm.getWorkInfosForUniqueWork("giam-sat-ngay").get().isNotEmpty() }
        assertTrue(wm.getWorkInfosForUniqueWork("kiem-ban-quyen-12-gio").get().isNotEmpty())
    }

    /** Máy chủ không tới được: một cổng vừa đóng trên máy này. */
    private fun matMang() = CaiDat.datMayChu(app, "https://localhost:" + java.net.ServerSocket(0).use { it.localPort })

    /** Hộp thoại đang hiện có tiêu đề [tieuDe]. */
    private fun hop(tieuDe: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == tieuDe }

    private fun thongBao(tieuDe: String) = nm.allNotifications.firstOrNull { it.extras.getString("android.title") == tieuDe }

    @Test
    fun hangChoGuiVaThuLai() {
        val s = MoiTruong.batDau()
        CaiDat.datYenLang(app, "00:00", "00:00"); CaiDat.datYenLangChuNhat(app, false)
        val dv = moApp()
        try {
            // Lời nhắc hạn V102 reo; bấm "Xong" trên thông báo, xác nhận trên màn việc.
            cho { "han-V102" in baoThuc() }
            am.fireAlarm(am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.data?.lastPathSegment == "han-V102" })
            cho { thongBao("Đến hạn: Chuẩn bị nội dung họp giao ban tuần") != null }
            val xong = thongBao("Đến hạn: Chuẩn bị nội dung họp giao ban tuần")!!.actions.single { it.title == "Xong" }
            val hd = Robolectric.buildActivity(ViecActivity::class.java, shadowOf(xong.actionIntent).savedIntent).setup().get()
            cho { hop("Đánh dấu xong việc?") != null }
            hop("Đánh dấu xong việc?")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            cho { s.nhan.toList().any { it.duong == "/api/viec/V102/thao-tac" && "\"xong_viec\"" in it.than } }
            cho { KhoThaoTac.ds(app).isEmpty() }
            // Mất mạng: nhờ máy tính xử lý — gửi lỗi, thao tác còn trong hàng, WorkManager thử lại.
            matMang()
            hd.findViewById<android.view.View>(R.id.btnXuLyMayTinh).performClick()
            cho { KhoThaoTac.ds(app).singleOrNull()?.soLanLoi == 1 }
            assertEquals("xu_ly_tren_may_tinh", KhoThaoTac.ds(app).single().loai)
            val wm = WorkManager.getInstance(app)
            cho { wm.getWorkInfosForUniqueWork("thao-tac-viec").get().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        } finally { dv.destroy() }
    }

    @Test
    fun hangChoDungSau30LanRoiGuiLai() {
        val s = MoiTruong.batDau()
        // Thao tác đã lỗi 29 lần (lần chạy trước); máy chủ vẫn không tới được lúc mở app.
        KhoThaoTac.them(app, ThaoTac.moi("V104", "xong_viec").copy(soLanLoi = 29))
        matMang()
        val dv = moApp()
        try {
            cho { thongBao("1 thao tác chưa đồng bộ được") != null }
            assertTrue(KhoThaoTac.ds(app).single().tamDung)
            // Mạng về; chạm thông báo → Cài đặt, chạm dòng thao tác để gửi lại.
            CaiDat.datMayChu(app, s.goc)
            val y = shadowOf(thongBao("1 thao tác chưa đồng bộ được")!!.contentIntent).savedIntent
            val hd = Robolectric.buildActivity(MainActivity::class.java, y).setup().get()
            val ds = hd.findViewById<android.widget.LinearLayout>(R.id.dsHangDoi)
            cho { ds.childCount == 1 }
            ds.getChildAt(0).performClick()
            cho { s.nhan.toList().any { it.duong == "/api/viec/V104/thao-tac" } && KhoThaoTac.ds(app).isEmpty() }
            cho { thongBao("1 thao tác chưa đồng bộ được") == null }
        } finally { dv.destroy() }
    }

    /** Sự kiện của app trên lịch giả: khoá → (id, bắt đầu, kết thúc). */
    private fun suKien(): Map<String, LongArray> = app.contentResolver.query(CalendarContract.Events.CONTENT_URI,
        arrayOf(CalendarContract.Events._ID, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND),
        null, null, null)!!.use { c -> generateSequence { if (c.moveToNext()) c else null }
            .associate { DoiChieuLich.khoaTrongMoTa(it.getString(1))!! to longArrayOf(it.getLong(0), it.getLong(2), it.getLong(3)) } }

    @Test
    fun dongBoLichVaDoiHanKhiKeoSuKien() {
        val s = MoiTruong.batDau()
        val hd = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        hd.findViewById<BottomNavigationView>(R.id.dieuHuong).selectedItemId = R.id.tab_cai_dat
        cho { hd.findViewById<android.view.View>(R.id.swLich) != null }
        hd.findViewById<android.view.View>(R.id.swLich).performClick()
        // Hạn V104 (cả ngày, 3 ngày nữa) nằm trên lịch, kèm lời nhắc.
        cho { "han-V104" in suKien() }
        val (id, bd, kt) = suKien().getValue("han-V104").toList()
        app.contentResolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf("$id"), null)!!.use { assertTrue(it.moveToFirst()); assertEquals(60, it.getInt(0)) }
        // Người dùng kéo sự kiện sang hai ngày sau, rồi bấm "Đồng bộ ngay".
        val hai = 2 * 86_400_000L
        app.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            ContentValues().apply { put(CalendarContract.Events.DTSTART, bd + hai); put(CalendarContract.Events.DTEND, kt + hai) }, null, null)
        hd.findViewById<android.view.View>(R.id.btnDongBoLich).performClick()
        val hanMoi = java.time.LocalDate.now(TgVN.MUI).plusDays(5).toString()
        cho { s.nhan.toList().any { it.duong == "/api/viec/V104/thao-tac" && "\"doi_han\"" in it.than && hanMoi in it.than } }
        assertNotNull(thongBao("Dời hạn theo lịch"))
    }

    @Test
    fun xinPhepQuaKenhVaTraLoi() {
        val s = MoiTruong.batDau()
        val dv = moApp()
        try {
            // Thư ký xin phép (máy chủ giữ yêu cầu và đẩy tin qua kênh).
            val yc = JSONObject().put("id", "xn9").put("lenh_id", "1001").put("loai", "xin_phep")
                .put("mo_ta", "Gửi công văn cho Phòng Tài chính?").put("het_han", java.time.OffsetDateTime.now().plusHours(2).toString())
            synchronized(s.k) { s.d.getJSONArray("xac_nhan").put(JSONObject(yc.toString())) }
            s.guiTin("xin_xac_nhan", yc, canXacNhan = true)
            val tb = { nm.allNotifications.firstOrNull { "Gửi công văn cho Phòng Tài chính?" in it.extras.getCharSequence("android.bigText").toString() } }
            cho { tb() != null }
            assertEquals(listOf("Cho phép", "Từ chối", "Cho phép cả lệnh"), tb()!!.actions.map { it.title.toString() })
            // Mất mạng: trả lời không gửi được — thông báo báo lỗi và hiện lại các nút.
            matMang()
            tb()!!.actions.first().actionIntent.send()
            cho { tb()?.extras?.getCharSequence("android.text")?.startsWith("Chưa gửi được: Mất mạng") == true }
            assertEquals(3, tb()!!.actions.size)
            // Mạng về: "Cho phép cả lệnh" gửi đồng ý kèm áp dụng cả lệnh; thông báo gỡ.
            CaiDat.datMayChu(app, s.goc)
            tb()!!.actions.last().actionIntent.send()
            cho { tb() == null }
            val x = synchronized(s.k) { s.d.getJSONArray("xac_nhan").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("id") == "xn9" } }
            assertEquals("Đồng ý", x.getString("tra_loi")); assertTrue(x.getBoolean("ap_dung_ca_lenh"))
        } finally { dv.destroy() }
    }

    @Test
    fun quetIOfficeVaXemKetQua() {
        val s = MoiTruong.batDau()
        val hd = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        hd.findViewById<android.view.View>(R.id.btnQuet).performClick()
        cho { hop("Quét iOffice xong") != null }
        val kq = synchronized(s.k) { s.d.getJSONObject("quet").let { q -> q.getJSONObject(q.keys().next()) }.getJSONObject("ket_qua") }
        assertEquals("${kq.getInt("vb_moi")} văn bản mới → 0 việc mới · ${kq.getInt("vb_da_co")} văn bản đã có, bỏ qua · ${kq.getInt("viec_da_xong_bo_qua")} việc đã xong, bỏ qua",
            hop("Quét iOffice xong")!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("moi", JSONObject(s.nhan.toList().single { it.duong == "/api/quet-ioffice" }.than).getString("che_do"))
    }

    private fun nhac(id: String, khan: Boolean = false, ma: String? = null) = JSONObject().put("id", id)
        .put("luc", java.time.OffsetDateTime.now(TgVN.MUI).toString()).put("loai", "han").put("khan", khan)
        .put("ma_viec", ma ?: JSONObject.NULL).put("tieu_de", "Đến hạn: $id").put("cau_doc", "Việc $id đến hạn.")

    /** Báo thức của lời nhắc [n] reo (như AlarmManager gửi). */
    private fun reo(n: JSONObject) = app.sendBroadcast(Intent(app, NhacReceiver::class.java)
        .setAction(HenNhac.ACTION_NHAC).putExtra(HenNhac.EXTRA_NHAC, n.toString()))

    @Test
    fun nhacReoTheoTinhHuong() {
        MoiTruong.batDau()
        val f = java.time.format.DateTimeFormatter.ofPattern("HH:mm"); val gio = java.time.LocalTime.now(TgVN.MUI)
        CaiDat.datYenLang(app, gio.minusHours(1).format(f), gio.plusHours(1).format(f)); CaiDat.datYenLangChuNhat(app, false)
        // Giờ yên lặng: lời nhắc thường dời tới lúc hết giờ yên lặng; lời nhắc khẩn vẫn báo.
        reo(nhac("a")); reo(nhac("b", khan = true))
        cho { thongBao("Đến hạn: b") != null }
        assertNull(thongBao("Đến hạn: a"))
        val doi = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.data!!.lastPathSegment!!.startsWith("a~yl") }
        assertTrue(doi.triggerAtTime - System.currentTimeMillis() in 58 * 60_000L..61 * 60_000L)
        // Việc đã đánh dấu xong trên máy: không nhắc.
        CaiDat.datYenLang(app, "00:00", "00:00")
        KhoThaoTac.them(app, ThaoTac.moi("V9", "xong_viec"))
        reo(nhac("c", ma = "V9")); reo(nhac("d"))
        cho { thongBao("Đến hạn: d") != null }
        assertNull(thongBao("Đến hạn: c"))
        // Máy im lặng: bảng chữ toàn màn thay cho đọc to.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        reo(nhac("e"))
        cho { shadowOf(app).peekNextStartedActivity()?.component?.className == BangChu::class.java.name }
        val bang = Robolectric.buildActivity(BangChu::class.java, shadowOf(app).nextStartedActivity).setup().get()
        fun chu(v: android.view.View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { chu(g.getChildAt(it)) } }.orEmpty()
        assertTrue("Việc e đến hạn." in chu(bang.window.decorView))
        // Quá hạn dùng thử, chưa có bản quyền: chỉ thông báo chữ, kèm lời mời gia hạn.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.getSharedPreferences("ban_quyen", 0).edit().putLong("lan_dau", 1L).commit()
        reo(nhac("g"))
        cho { thongBao("Đến hạn: g") != null }
        assertEquals("Việc g đến hạn.\nGia hạn để nghe đọc to", thongBao("Đến hạn: g")!!.extras.getCharSequence("android.bigText").toString())
    }
}
