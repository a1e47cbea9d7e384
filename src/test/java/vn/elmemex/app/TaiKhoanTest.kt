package vn.elmemex.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Tài khoản và bản quyền: ghép máy, mã kết nối, ân hạn, khoá 402, gia hạn, thanh toán — từ lúc mở app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class TaiKhoanTest {
    @After fun ket() = MoiTruong.ket()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val v101 = "Báo cáo kết quả thực hiện nhiệm vụ quý"
    private fun lyDoBq(duong: String) = "Máy chủ bản quyền giả: không cấp bản quyền cho $duong"

    /** Mở app chưa đăng nhập; Hôm nay mời đăng nhập, chạm thì app mở màn đăng nhập. */
    private fun moChuaDangNhap(): ActivityController<MainActivity> {
        CaiDat.boGhep(app)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        doi { tim(ctl.get(), "Chưa đăng nhập") != null }
        bam(tim(ctl.get(), "Đăng nhập", dung = true)!!)
        assertEquals(DangNhapActivity::class.java.name, shadowOf(ctl.get()).nextStartedActivity.component!!.className)
        // Màn đăng nhập dừng khi vẽ (DiaChiMayChu.host, chuỗi ẩn): phần dưới màn chạy tiếp từ đây.
        return ctl
    }

    @Test
    fun ghepMa6SoLuuKhoaRoiMoHomNay() {
        val s = MoiTruong.batDau()
        val ctl = moChuaDangNhap().pause().stop()
        val kq = GhepMay.ghep(app, s.goc, "482913", "")
        assertNull(kq.loi)
        assertTrue(s.nhan.any { it.duong == "/api/ghep" && "\"ma_ghep\":\"482913\"" in it.than })
        val khoa = synchronized(s.k) { s.d.getJSONArray("khoa").let { it.getJSONObject(it.length() - 1).getString("khoa") } }
        assertEquals(khoa, CaiDat.khoa(app))
        assertEquals("Nguyễn Văn An", CaiDat.khach(app)!!.hoTen)
        assertTrue(s.nhan.any { it.duong == "/api/toi" })
        // Như màn đăng nhập khi xong: về màn chính, tab Hôm nay, tải bằng khoá mới.
        ctl.newIntent(Intent(app, MainActivity::class.java).putExtra("tab", "hom_nay")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)).restart().resume()
        doi { tim(ctl.get(), v101) != null }
        assertNull(tim(ctl.get(), "Chưa đăng nhập"))
        // Mã đã dùng: máy chủ từ chối, khoá giữ nguyên.
        assertEquals("Mã sai, đã dùng hoặc đã hết hạn (mã sống 10 phút) — xin mã mới.", GhepMay.ghep(app, s.goc, "482913", "").loi)
        assertEquals(khoa, CaiDat.khoa(app))
    }

    @Test
    fun maKetNoiKhongDocDuocBiTuChoi() {
        val s = MoiTruong.batDau()
        val a = moChuaDangNhap().get()
        LuongKetNoiApp(a).hopNhapMa()
        // Quét QR cần dịch vụ Google Play: không có thì về hộp gõ mã, kèm lời báo.
        hop().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val d = hop()
        assertTrue(tim(d.window!!.decorView, "Máy chưa quét được trong app")!!.isShown)
        oNhap(d.window!!.decorView)!!.setText("XYZ")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        doi { true }
        assertTrue(d.isShowing)
        assertTrue(tim(d.window!!.decorView, "Mã gồm 8 chữ hoặc số (ví dụ ABCD-1234)", dung = true)!!.isShown)
        assertTrue(s.nhan.none { it.duong.startsWith("/api/app-ket-noi") })
    }

    @Test
    fun kiemBanQuyenAnHanRoiQuaAnHan() {
        val s = MoiTruong.batDau()
        val bq = MoiTruong.banQuyen
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Mở app là xếp lịch kiểm nền: máy chủ bản quyền từ chối, lý do được ghi lại.
        doi { BanQuyen.loiKiem(app).isNotBlank() }
        assertEquals(lyDoBq("GET /api/v1/trang-thai"), BanQuyen.loiKiem(app))
        assertTrue(bq.nhan.any { it.duong == "/api/v1/trang-thai" })
        // Trong 7 ngày ân hạn: app dùng được, không cảnh báo, dịch vụ nền chạy.
        doi { tim(ctl.get(), v101) != null }
        assertNull(tim(ctl.get(), "bản quyền"))
        val dv = dichVu()
        try {
            doi { s.nhan.any { it.duong.startsWith("/api/cho-thay-doi") } }
            // Lần chạy đầu đã quá 7 ngày: vòng nền tự dừng.
            app.getSharedPreferences("ban_quyen", Context.MODE_PRIVATE).edit()
                .putLong("lan_dau", System.currentTimeMillis() - 8 * 86_400_000L).commit()
            doi { shadowOf(dv.get()).isStoppedBySelf }
        } finally { dv.destroy() }
        ctl.pause().stop().destroy()
        while (shadowOf(app).nextStartedService != null) Unit
        // Mở lại app: không bật dịch vụ nền; Hôm nay báo và cho kiểm lại, kiểm lại thì hiện lý do từ chối.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { tim(a, "Quá 7 ngày chưa kiểm được bản quyền") != null }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == DichVuTheoDoi::class.java.name })
        assertFalse(BanQuyen.duocDung(app))
        bam(tim(a, "Kiểm lại", dung = true)!!)
        doi { ShadowToast.showedToast(lyDoBq("GET /api/v1/trang-thai")) }
    }

    /** Máy chủ Thư ký báo tài khoản hết bản quyền (402): mở app, chờ Hôm nay hiện khoá. */
    private fun mo402(s: MayChuGia): MainActivity {
        hetBanQuyen(s, true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        doi { BanQuyen.bi402(app) && tim(a, "Máy chủ báo hết bản quyền") != null }
        return a
    }

    private fun hetBanQuyen(s: MayChuGia, het: Boolean) = synchronized(s.k) {
        s.d.getJSONArray("tai_khoan").getJSONObject(0).put("het_ban_quyen", het)
    }

    @Test
    fun khoa402RoiMoKhiMayChuChoDung() {
        val s = MoiTruong.batDau()
        val a = mo402(s)
        assertTrue(BanQuyen.dungDongBo(app))
        assertEquals("Tài khoản chuyenvien đã hết bản quyền Thư ký", BanQuyen.thongDiep402(app))
        while (shadowOf(app).nextStartedService != null) Unit
        // Máy chủ đã gia hạn: kéo Hôm nay xuống tải lại, lần trả lời tốt gỡ khoá và bật lại đồng bộ nền.
        hetBanQuyen(s, false)
        keoXuong(a.supportFragmentManager.findFragmentByTag("hom_nay")!!.requireView().findViewById(R.id.keo))
        doi { !BanQuyen.bi402(app) && shadowOf(app).peekNextStartedService() != null }
        assertEquals(DichVuTheoDoi::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        doi { tim(a, "Máy chủ báo hết bản quyền") == null && tim(a, v101) != null }
    }

    @Test
    fun giaHanTuHomNayBaoLyDoTuChoi() {
        val s = MoiTruong.batDau()
        val a = mo402(s)
        bam(tim(a, "Gia hạn", dung = true)!!)
        val d = hop()
        assertEquals(QuyTacBanQuyen.tieuDeGiaHan(null), tieuDe(d))
        bam(tim(d.window!!.decorView, "3 tháng", dung = true)!!)
        doi { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== d && it.isShowing } == true }
        val loi = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Chưa gia hạn được", tieuDe(loi))
        assertEquals(lyDoBq("POST /api/v1/thanh-toan"), loi.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(MoiTruong.banQuyen.nhan.any { it.duong == "/api/v1/thanh-toan" && "\"so_ky\":3" in it.than })
    }

    @Test
    fun manThanhToanHienDonVaHoiTrangThai() {
        MoiTruong.batDau()
        val bq = MoiTruong.banQuyen
        val don = JSONObject().put("ma_don", "DH-0421").put("so_tien", 1_260_000).put("dien_giai", "Gia hạn Thư ký 12 tháng")
            .put("noi_dung_ck", "TKAW DH0421").put("qr_url", "${bq.goc}/qr/DH-0421.png").put("trang_thanh_toan", "${bq.goc}/tt/DH-0421")
            .put("ngan_hang", JSONObject().put("ten", "Ngân hàng Mẫu").put("so_tai_khoan", "0123456789").put("chu_tai_khoan", "CONG TY MAU"))
        val a = Robolectric.buildActivity(ThanhToanActivity::class.java,
            Intent(app, ThanhToanActivity::class.java).putExtra(ThanhToanActivity.EXTRA_DON, don.toString())).setup().get()
        fun chu(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("1.260.000 đ", chu(R.id.tvSoTien))
        assertEquals("Gia hạn Thư ký 12 tháng", chu(R.id.tvDienGiai))
        assertEquals("Ngân hàng: Ngân hàng Mẫu\nSố tài khoản: 0123456789\nChủ tài khoản: CONG TY MAU", chu(R.id.tvHuongDan))
        assertEquals("TKAW DH0421", chu(R.id.tvMa))
        a.findViewById<View>(R.id.btnChepMa).performClick()
        assertEquals("TKAW DH0421", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Máy chủ bản quyền giả từ chối cả ảnh QR lẫn hỏi đơn: màn báo và hỏi lại.
        doi { a.findViewById<View>(R.id.tvQrLoi).isShown && chu(R.id.tvTrangThai) == "Chưa hỏi được trạng thái đơn — sẽ thử lại" }
        assertEquals("Không tải được mã QR — chuyển khoản theo thông tin bên dưới", chu(R.id.tvQrLoi))
        val hoi = { bq.nhan.count { it.duong == "/api/v1/don/DH-0421" } }
        val truoc = hoi()
        a.findViewById<View>(R.id.btnKiemNgay).performClick()
        doi { hoi() > truoc }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        doi { hoi() > truoc + 1 }
        a.findViewById<View>(R.id.btnMoTrang).performClick()
        assertEquals("${bq.goc}/tt/DH-0421", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun chipPcBangMayVaXemViecRieng() {
        val s = MoiTruong.batDau()
        val v106 = "Học lớp bồi dưỡng kỹ năng số"
        synchronized(s.k) {
            s.d.put("xac_nhan", org.json.JSONArray())
            ds(s, "viec").first { it.getString("ma") == "V106" }.put("han", TgVN.homNay().toString())
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tvPc = a.findViewById<TextView>(R.id.tvPc)
        doi { tim(a, v101) != null }
        assertNull(tim(a, v106))
        // Chạm chip: bảng "Máy tính của tôi" tải máy của tài khoản, chip báo trạng thái.
        a.findViewById<View>(R.id.chipPc).performClick()
        val g = ShadowDialog.getLatestDialog().window!!.decorView
        doi { tim(g, "Máy trạm văn phòng") != null && tim(g, "Laptop cá nhân") != null && tvPc.text.toString() == "PC: Đang chạy" }
        synchronized(s.k) { ds(s, "may").forEach { it.put("truc_tuyen", false) } }
        bam(tim(g, "Tải lại", dung = true)!!)
        doi { tvPc.text.toString() == "PC: Tắt" }
        // Xem việc riêng của laptop: Hôm nay tải lại chỉ với việc riêng của máy đó.
        bam(tim(g, "Việc riêng · Laptop cá nhân", dung = true)!!)
        doi { ShadowToast.showedToast("Đang xem việc riêng của Laptop cá nhân") }
        assertEquals("0f1e2d3c4b5a", CaiDat.xemMay(app))
        doi { tim(a, v106) != null && tim(a, v101) == null }
        assertEquals("Laptop cá nhân: Tắt", tvPc.text.toString())
    }

    @Test
    fun quetTuBangMayTinh() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.chipPc).performClick()
        val g = ShadowDialog.getLatestDialog().window!!.decorView
        bam(tim(g, "Quét việc mới", dung = true)!!)
        doi { ShadowToast.showedToast("Đã gửi lệnh quét — máy tính đang quét") }
        assertTrue(s.nhan.any { it.phuongThuc == "POST" && it.duong == "/api/quet-ioffice" && "\"che_do\":\"moi\"" in it.than })
        doi(15_000) { KhoQuet.luot(app)?.tt?.trangThai == "xong" && tim(g, "Quét iOffice gần nhất") != null }
    }

    @Test
    fun tinKenhDenLamDungViec() {
        val s = MoiTruong.batDau()
        CaiDat.datYenLang(app, "00:00", "00:00"); CaiDat.datYenLangChuNhat(app, false)
        CaiDat.datLanKiemBan(app, System.currentTimeMillis())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dv = dichVu()
        try {
            boDoc()?.let { shadowOf(it).clearLastSpokenText() }
            val nhac = "Nhắc anh: 14 giờ họp giao ban tại phòng 2"
            s.guiTin("doc_to", JSONObject().put("cau", nhac).put("ma_viec", "V102"))
            s.guiTin("thong_bao", JSONObject().put("tieu_de", "Thư ký trả lời").put("noi_dung", "Đã tìm thấy công văn 52/GM-UBND").put("hoi_thoai_id", "0a1b2c3d4e"))
            val xn = s.guiTin("xin_xac_nhan", JSONObject().put("id", "xn9").put("mo_ta", "Gửi dự thảo cho phòng Tư pháp?"), canXacNhan = true)
            s.guiTin("thong_bao", JSONObject().put("cap_nhat_app", JSONObject().put("version_code", 36).put("version_name", "0.8.13").put("ghi_chu", "Sửa lỗi nhắc")))
            // Nhắc đọc to: thông báo (mở việc V102) và đọc câu nhắc.
            val nhacTb = thongBao("Tin từ Máy trạm văn phòng", nhac)
            assertEquals("V102", shadowOf(nhacTb.contentIntent).savedIntent.getStringExtra("ma_viec"))
            doi { boDoc() != null }
            val tts = shadowOf(boDoc())
            if (tts.lastSpokenText == null) tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
            doi { tts.lastSpokenText == nhac }
            // Trả lời muộn: thông báo mở đúng hội thoại.
            val y = shadowOf(thongBao("Thư ký trả lời", "Đã tìm thấy công văn 52/GM-UBND").contentIntent).savedIntent
            assertEquals(HoiDapActivity::class.java.name, y.component!!.className)
            assertEquals("0a1b2c3d4e", y.getStringExtra(HoiDapActivity.EXTRA_HOI_THOAI))
            // Xin xác nhận: vào sổ chờ, thông báo xin phép, chip báo chờ; tin được báo đã nhận.
            thongBao("Thư ký xin phép", "Gửi dự thảo cho phòng Tư pháp?")
            assertTrue(KhoXacNhan.mot(app, "xn9") != null)
            doi { a.findViewById<TextView>(R.id.tvPc).text.startsWith("Đang chờ anh xác nhận") }
            doi { s.nhan.any { it.duong == "/api/kenh/da-nhan" && "\"id\":$xn" in it.than } }
            // Báo bản mới.
            thongBao("Có bản mới 0.8.13", "Sửa lỗi nhắc")
            assertEquals(36, CapNhatApp.banMoiNhatDaLuu(app)!!.versionCode)
        } finally { dv.destroy() }
    }

    @Test
    fun tinGoiYTuanTaiLaiManTuanMoi() {
        val s = MoiTruong.batDau()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tab_tuan).performClick()
        doi { a.findViewById<View>(R.id.btnTuanMoi)?.isShown == true }
        a.findViewById<View>(R.id.btnTuanMoi).performClick()
        Robolectric.buildActivity(TuanMoiActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val hoi = { s.nhan.count { it.phuongThuc == "GET" && it.duong.startsWith("/api/goi-y-tuan") } }
        doi { hoi() == 1 }
        val dv = dichVu()
        try {
            s.guiTin("goi_y_tuan", JSONObject().put("tu", TgVN.homNay().with(java.time.DayOfWeek.MONDAY).plusWeeks(1).toString()))
            doi { hoi() == 2 }
        } finally { dv.destroy() }
    }

    // ───────────── giúp

    private fun ds(s: MayChuGia, ten: String) = s.d.getJSONArray(ten).let { m -> List(m.length()) { m.getJSONObject(it) } }

    /** Thông báo có tiêu đề [tieuDe] và chữ [chu] (chờ tới khi có). */
    private fun thongBao(tieuDe: String, chu: String): android.app.Notification {
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        fun tim() = nm.allNotifications.firstOrNull {
            it.extras.getString(android.app.Notification.EXTRA_TITLE) == tieuDe && it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() == chu }
        doi { tim() != null }
        return tim()!!
    }

    /** Bộ đọc TextToSpeech mà DocTo đang giữ (một cho cả tiến trình). */
    private fun boDoc() = DocTo::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(DocTo) as android.speech.tts.TextToSpeech?


    /** Lấy yêu cầu bật dịch vụ theo dõi mà app gửi đi và chạy nó. */
    private fun dichVu() = Robolectric.buildService(DichVuTheoDoi::class.java,
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DichVuTheoDoi::class.java.name })
        .create().startCommand(0, 1)

    private fun hop(): AlertDialog {
        doi { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun tieuDe(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun doi(ms: Long = 10_000, xong: () -> Boolean) {
        val het = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (xong()) return
            assertTrue("hết giờ chờ", System.currentTimeMillis() < het)
            Thread.sleep(20)
        }
    }

    private fun tim(a: android.app.Activity, chu: String, dung: Boolean = false) = tim(a.window.decorView, chu, dung)

    /** TextView đang hiện có chữ [chu] (hoặc đúng bằng [chu] khi [dung]). */
    private fun tim(v: View, chu: String, dung: Boolean = false): TextView? {
        if (v is TextView && v.isShown && (if (dung) v.text.toString() == chu else chu in v.text.toString())) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) tim(v.getChildAt(i), chu, dung)?.let { return it }
        return null
    }

    private fun oNhap(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) oNhap(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Kéo xuống tải lại: Robolectric không vẽ nên vòng xoay không chạy hết; gọi việc nó gọi khi xong. */
    private fun keoXuong(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Bấm như ngón tay: lên tới view đầu tiên nhận bấm. */
    private fun bam(v: View) {
        var x = v
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
