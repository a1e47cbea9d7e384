package vn.elmemex.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.app.HopTro.bam
import vn.elmemex.app.HopTro.cho
import vn.elmemex.app.HopTro.dongY
import vn.elmemex.app.HopTro.hop
import vn.elmemex.app.HopTro.moKetQua
import vn.elmemex.app.HopTro.moHop
import vn.elmemex.app.HopTro.moTiep
import vn.elmemex.app.HopTro.tim
import vn.elmemex.app.HopTro.timTrong
import vn.elmemex.stubs.MoiTruong
import vn.elmemex.stubs.hopTheoId
import vn.elmemex.stubs.jo
import vn.elmemex.stubs.mang
import vn.elmemex.stubs.tongHopHop
import vn.elmemex.stubs.viecTheoMa

/** Họp: danh sách, chuẩn bị và ghi, nhập bản ghi, kết quả, sửa — đi từ MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HopTest {
    @After fun ket() = MoiTruong.ket()


    @Test fun danhSachHienCuocHopCuaMayChu() {
        MoiTruong.batDau()
        val hd = moHop()
        cho { hd.tim("Họp sơ kết quý") != null }
        assertNotNull(hd.tim("Sắp họp"))
        assertNotNull(hd.tim("Họp giao ban tuần"))
        assertNotNull(hd.tim("Đã họp"))
    }

    @Test fun chuanBiRoiGhiHop() {
        val s = MoiTruong.batDau()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Micro giả: mỗi lần đọc 40 ms thì trả 40 ms âm (như micro thật), không dồn tức thì.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, o: Int, n: Int, chan: Boolean): Int { Thread.sleep(40); return n }
        })
        val hd = moHop()
        cho { hd.tim("Họp giao ban tuần") != null }
        bam(hd.tim("Họp giao ban tuần")!!)
        cho { hd.tim("Lưu thông tin") != null }
        assertEquals(listOf("Họp giao ban tuần", "Phòng họp tầng 2"), hd.oTruong.take(2).map { it.text.toString() })
        assertTrue(hd.oTruong[2].text.contains("Trần Văn Bình"))
        hd.oTruong[1].setText("Phòng họp tầng 3")
        bam(hd.tim("Chọn văn bản")!!)
        val hop = ShadowAlertDialog.getLatestAlertDialog()
        cho { timTrong(hop.window!!.decorView, "125/UBND-VP") != null }
        bam(timTrong(hop.window!!.decorView, "125/UBND-VP")!!)
        assertEquals("D101", hd.vbChon.single().optString("doc_id"))
        bam(hd.tim("Thêm tệp")!!)
        val tep = Uri.parse("content://thu/tep/giay-moi.pdf")
        shadowOf(hd.contentResolver).registerInputStream(tep, ByteArrayInputStream(ByteArray(700)))
        shadowOf(hd).receiveResult(shadowOf(hd).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tep))
        assertNotNull(hd.tim("giay-moi.pdf"))
        bam(hd.tim("Lưu thông tin")!!)
        cho { ShadowToast.getTextOfLatestToast() == "Đã lưu thông tin cuộc họp" }
        val id = "a1b2c3d4e5f60718"
        assertEquals("Phòng họp tầng 3", s.hop(id).getJSONObject("thong_tin").getString("dia_diem"))

        bam(hd.tim("Bắt đầu ghi")!!)
        dongY()
        cho { KhoHop.dang(app) != null && hd.cheDo == "dang_hop" }
        // Các Intent app gửi cho dịch vụ ghi họp (bỏ qua dịch vụ khác) được chuyển tới nó.
        val guiDv = { generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == DichVuGhiHop::class.java.name } }
        val dv = Robolectric.buildService(DichVuGhiHop::class.java, guiDv().first()).create()
        fun chuyen() = guiDv().forEach { dv.withIntent(it).startCommand(0, 1) }
        chuyen()
        cho { DichVuGhiHop.trangThai.value?.daGhiMs ?: 0 > 300 }
        bam(hd.tim("Đánh dấu")!!)
        bam(hd.tim("Trần Văn Bình")!!)
        chuyen()
        cho { DichVuGhiHop.trangThai.value?.daGhiMs ?: 0 > 600 }
        bam(hd.tim("Kết thúc họp")!!)
        dongY()
        chuyen()
        cho(20000) { s.hop(id).optString("trang_thai") == "xong" }
        val h = s.hop(id)
        assertEquals(true, h.get("thong_qua"))
        assertEquals(setOf("danh_dau", "nguoi_noi"), h.getJSONArray("moc").let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("loai") }.toSet() })
        assertTrue(h.getJSONArray("doan").getJSONObject(0).getLong("kich_thuoc") > 0)
        assertTrue(h.getJSONArray("tai_lieu").toString().let { "D101" in it && "\"giay-moi.pdf\",\"kich_thuoc\":700" in it })
        assertNull(KhoHop.dang(app))
        assertTrue(KhoHop.dsDoan(app).isEmpty() && shadowOf(dv.get()).isStoppedBySelf)
        dv.destroy()
        assertEquals(KetQuaHopActivity::class.java.name, shadowOf(hd).nextStartedActivity.component!!.className)
    }

    @Test fun batDauCuocHopDaGhiThiMoKetQua() {
        val s = MoiTruong.batDau()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val id = "a1b2c3d4e5f60718"
        // Từ thẻ "Họp sắp tới" của Hôm nay.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        cho { main.tim("Họp sắp tới") != null }
        bam(main.tim("Bắt đầu")!!)
        val hd = moTiep<HopActivity>(main)
        cho { hd.tim("Bắt đầu ghi") != null }
        assertEquals("Họp giao ban tuần", hd.oTen!!.text.toString())
        // Trong lúc chuẩn bị, cuộc họp đã được ghi từ máy khác.
        synchronized(s.k) { s.hopTheoId(id)!!.put("trang_thai", "dang_chep") }
        bam(hd.tim("Bắt đầu ghi")!!)
        dongY()
        cho { ShadowToast.getTextOfLatestToast() == "Cuộc họp này đã ghi trước đó — mở kết quả họp" }
        assertEquals(id, shadowOf(hd).nextStartedActivity.getStringExtra("hop_id"))
        assertNull(KhoHop.dang(hd))
        assertTrue(generateSequence { shadowOf(hd.application).nextStartedService }.none { it.component?.className == DichVuGhiHop::class.java.name })
    }

    @Test fun hangChoGiuKhiLoiTamBoKhiBiTuChoi() {
        MoiTruong.batDau()
        val app = RuntimeEnvironment.getApplication()
        val id = "ffffffffffffffff"
        val f = File(KhoHop.thuMuc(app, id), "doan_0001.m4a").apply { writeBytes(ByteArray(500)) }
        KhoHop.themDoan(app, KhoHop.DoanCho(id, 1, f.path, 0, 1000, "audio/mp4"))
        KhoHop.themMoc(app, KhoHop.MocCho(id, "m1", 10, "danh_dau", null))
        KhoHop.themKetThuc(app, KhoHop.KetThucCho(id, 1, null))
        val khoa = CaiDat.khoa(app)
        // Khoá thiết bị sai (401): lỗi tạm, giữ cả hàng chờ và tệp.
        CaiDat.datKhoa(app, "0".repeat(32))
        assertFalse(TaiHop.guiHet(app))
        assertEquals(listOf(1, 1, 1), listOf(KhoHop.dsDoan(app).size, KhoHop.dsMoc(app).size, KhoHop.dsKetThuc(app).size))
        assertTrue(f.exists())
        // Máy chủ không có cuộc họp này (404): bỏ hẳn, xoá tệp.
        CaiDat.datKhoa(app, khoa)
        assertTrue(TaiHop.guiHet(app))
        assertFalse(f.exists())
    }

    @Test fun nhapBanGhiCoSan() {
        val s = MoiTruong.batDau()
        val hd = moHop()
        cho { hd.tim("Họp mới") != null }
        bam(hd.tim("Họp mới")!!)
        hd.oTen!!.setText("Họp tổ soạn thảo")
        bam(hd.tim("Nhập bản ghi có sẵn")!!)
        val u = Uri.parse("content://thu/ghi/hop-to.m4a")
        val am = ByteArray(3000) { (it % 7).toByte() }
        shadowOf(hd.contentResolver).registerInputStream(u, ByteArrayInputStream(am))
        val yc = shadowOf(hd).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, yc.intent.action)
        shadowOf(hd).receiveResult(yc.intent, Activity.RESULT_OK, Intent().setData(u))
        cho { ShadowToast.getTextOfLatestToast() == "Đã nhập bản ghi — máy chủ đang chép lời" }
        val id = shadowOf(hd).nextStartedActivity.getStringExtra("hop_id")!!
        val h = s.hop(id)
        assertEquals("Họp tổ soạn thảo", h.getString("ten"))
        assertEquals("xong", h.getString("trang_thai"))
        assertEquals(am.size, h.getJSONArray("doan").getJSONObject(0).getInt("kich_thuoc"))
        assertTrue(KhoHop.dsDoan(hd).isEmpty() && KhoHop.dsKetThuc(hd).isEmpty())
    }

    @Test fun ketQuaBonTab() {
        val s = MoiTruong.batDau()
        val id = "0f0e0d0c0b0a0908"
        // Cuộc họp mồi có ghi âm: một đoạn 5 phút trên máy chủ, bản nghe gọn dựng từ nó.
        synchronized(s.k) {
            s.tep["hop/$id/1"] = ByteArray(2000)
            val h = s.hopTheoId(id)!!.put("doan", mang(listOf(jo("stt" to 1, "bat_dau_ms" to 0, "do_dai_ms" to 300_000, "kich_thuoc" to 2000))))
            s.tongHopHop(h)
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300_000, 0) }
        val kq = moKetQua()
        // Tóm tắt: đọc to.
        cho { kq.tim("Đọc to") != null }
        bam(kq.tim("Đọc to")!!)
        // Bộ đọc của máy (một cho cả tiến trình): mở xong thì đọc câu tóm tắt.
        val truong = { ten: String -> DocTo::class.java.getDeclaredField(ten).apply { isAccessible = true }.get(DocTo) }
        cho { truong("tts") != null }
        val tts = shadowOf(truong("tts") as TextToSpeech)
        if (truong("sanSang") != true) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        cho { tts.lastSpokenText == s.hop(id).getJSONObject("ket_qua").getString("doc_to") }
        // Bấm mốc "1:35" của một ý chính: sang Ghi chép, trình phát nghe từ đó; rồi sửa một lượt.
        bam(kq.tim("1:35")!!)
        cho { kq.tim("❚❚") != null }
        assertTrue(kq.tim("Quý này các phòng") != null)
        kq.tim("Quý này các phòng")!!.let { v -> var x: View = v; while (!x.isLongClickable) x = x.parent as View; x.performLongClick() }
        shadowOf(Looper.getMainLooper()).idle()
        val sua = ShadowAlertDialog.getLatestAlertDialog()
        (timTrong(sua.window!!.decorView, "Quý này các phòng") as EditText).setText("Quý này các phòng hoàn thành mọi nhiệm vụ.")
        dongY()
        cho { s.hop(id).getJSONArray("luot").getJSONObject(0).optString("chu") == "Quý này các phòng hoàn thành mọi nhiệm vụ." }
        // Biên bản: mở .docx, dựng lại.
        bam(kq.tim("Biên bản")!!)
        cho { kq.tim("Mở .docx") != null }
        bam(kq.tim("Mở .docx")!!)
        cho { shadowOf(kq).peekNextStartedActivity() != null }
        val mo = shadowOf(kq).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mo.action)
        assertEquals("vn.elmemex.app.tep", mo.data!!.authority)
        assertTrue(File(kq.cacheDir, "hop/" + mo.data!!.lastPathSegment).readBytes().size > 100)
        val pb = s.hop(id).getInt("phien_ban")
        bam(kq.tim("Dựng lại tóm tắt và biên bản")!!)
        cho { s.hop(id).getInt("phien_ban") == pb + 1 }
        // Việc: thêm việc được giao vào Thư ký.
        cho { kq.tim("Việc") != null }
        bam(kq.tim("Việc")!!)
        cho { kq.tim("Giao Văn phòng tổng hợp") != null }
        (kq.tim("Giao Văn phòng tổng hợp") as CheckBox).isChecked = true
        bam(kq.tim("Thêm việc đã chọn vào Thư ký")!!)
        cho { synchronized(s.k) { s.d.getJSONArray("viec").toString().contains("Giao Văn phòng tổng hợp báo cáo quý") } }
    }

    @Test fun viecCoHanBangChu() {
        val s = MoiTruong.batDau()
        // Hạn của việc được giao là chữ tự do, không phải ngày năm-tháng-ngày.
        synchronized(s.k) {
            val h = s.hopTheoId("0f0e0d0c0b0a0908")!!
            s.tongHopHop(h)
            val giao = h.getJSONObject("ket_qua").getJSONObject("ket_luan").getJSONArray("giao_viec")
            for (i in 0 until giao.length()) giao.getJSONObject(i).put("han", "thứ Sáu")
        }
        val kq = moKetQua()
        cho { kq.tim("Việc") != null }
        bam(kq.tim("Việc")!!)
        cho { kq.tim("Giao Văn phòng tổng hợp") != null }
        assertTrue(kq.tim("Giao Văn phòng tổng hợp")!!.text.endsWith("Chủ trì · thứ Sáu"))
    }

    @Test fun ngheLuotKhiMayTinhDangSuaLoi() {
        val s = MoiTruong.batDau()
        val id = "0f0e0d0c0b0a0908"
        // Ghi âm có quãng dừng (0–60 giây, 180–300 giây); bản gọn đã có, máy tính đang sửa lời.
        synchronized(s.k) {
            s.tep["hop/$id/1"] = ByteArray(1000); s.tep["hop/$id/2"] = ByteArray(2000)
            val h = s.hopTheoId(id)!!.put("doan", mang(listOf(jo("stt" to 1, "bat_dau_ms" to 0, "do_dai_ms" to 60_000, "kich_thuoc" to 1000),
                jo("stt" to 2, "bat_dau_ms" to 180_000, "do_dai_ms" to 120_000, "kich_thuoc" to 2000))))
            s.tongHopHop(h)
            h.put("trang_thai", "dang_sua")
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        val kq = moKetQua()
        cho { kq.tim("Ghi chép") != null }
        bam(kq.tim("Ghi chép")!!)
        cho { kq.tim("Giao Văn phòng tổng hợp") != null }
        // Lượt ở giây 210 của bản gốc nằm ở giây 60 + 30 = 90 của bản gọn.
        val truong = { ten: String -> KetQuaHopActivity::class.java.getDeclaredField(ten).apply { isAccessible = true }.get(kq) }
        cho { (truong("banDo") as List<*>).isNotEmpty() }
        bam(kq.tim("Giao Văn phòng tổng hợp")!!)
        val mp = { truong("mp") as? android.media.MediaPlayer }
        cho { mp()?.isPlaying == true }
        assertTrue(mp()!!.currentPosition in 90_000..91_000)
    }

    @Test fun suaHopVaTuChoiBanCu() {
        val s = MoiTruong.batDau()
        val id = "0f0e0d0c0b0a0908"
        val kq = moKetQua()
        cho { kq.tim("Đọc to") != null }
        bam(kq.tim("Sửa")!!)
        var sua = moTiep<SuaHopActivity>(kq)
        cho { sua.tim("Hội trường") != null }
        sua.tim("Hội trường")!!.text = "Phòng họp tầng 3"
        bam(sua.tim("Lưu")!!)
        cho { sua.isFinishing }
        assertEquals("Phòng họp tầng 3", s.hop(id).getJSONObject("thong_tin").getString("dia_diem"))
        // Trong lúc sửa, máy tính lập lại biên bản: lưu bản cũ bị từ chối, hỏi tải bản mới.
        bam(kq.tim("Sửa")!!)
        sua = moTiep(kq)
        val cu = s.hop(id).getJSONObject("ket_qua").getJSONObject("tom_tat_nhanh").getString("mot_cau")
        cho { sua.tim(cu) != null }
        synchronized(s.k) { s.tongHopHop(s.hopTheoId(id)!!) }
        sua.tim(cu)!!.text = "Các phòng hoàn thành nhiệm vụ quý."
        bam(sua.tim("Lưu")!!)
        cho { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Biên bản vừa có phiên bản mới", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(cu, s.hop(id).getJSONObject("ket_qua").getJSONObject("tom_tat_nhanh").getString("mot_cau"))
        assertTrue(!sua.isFinishing)
    }

    @Test fun kiemVbDiVaDenTuViec() {
        val s = MoiTruong.batDau()
        // Màn Việc lặp mãi với việc có đầu mối/phối hợp (chuỗi ẩn của SoanTin): dùng việc không có.
        synchronized(s.k) { s.viecTheoMa("V103")!!.apply { remove("dau_moi"); remove("phoi_hop") } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ten = "Trả lời kiến nghị cử tri về tuyến đường liên xã"
        cho { main.tim(ten) != null }
        bam(main.tim(ten)!!)
        val viec = moTiep<ViecActivity>(main)
        val thaoTac = { loai: String -> s.nhan.toList().any { it.duong == "/api/viec/V103/thao-tac" && "\"$loai\"" in it.than } }
        // VB đi: gợi ý 88/UBND-KT trả lời VB giao → "Đúng, đã trả lời" xếp thao tác gắn VB đi.
        cho { viec.findViewById<View>(R.id.btnKiemVbDi).isShown }
        bam(viec.findViewById(R.id.btnKiemVbDi))
        val hop = { ShadowDialog.getLatestDialog().window!!.decorView }
        cho { timTrong(hop(), "Đúng, đã trả lời") != null }
        bam(timTrong(hop(), "Đúng, đã trả lời")!!)
        cho { timTrong(hop(), "✓ Đã ghi") != null && thaoTac("gan_vb_di") }
        assertEquals("88/UBND-KT", synchronized(s.k) { s.viecTheoMa("V103")!!.getJSONArray("vb_phat_hanh").getJSONObject(0).getString("so") })
        bam(timTrong(hop(), "Đóng")!!)
        // VB đến: VB giao đã được trả lời trên iOffice mà việc còn mở → "Đã xong" xếp thao tác xong việc.
        cho { viec.findViewById<View>(R.id.btnKiemVbDen).isShown }
        bam(viec.findViewById(R.id.btnKiemVbDen))
        cho { timTrong(hop(), "Đã xử lý trên iOffice") != null }
        bam(timTrong(hop(), "Đã xong")!!)
        cho { timTrong(hop(), "✓ Đã đánh dấu xong") != null && thaoTac("xong_viec") }
        assertEquals("Xong", synchronized(s.k) { s.viecTheoMa("V103")!!.getString("tt") })
    }
}

/** Đi lại trong app như người dùng, và chờ. */
internal object HopTro {
    /** MainActivity → nút Họp → HopActivity (Intent app tự mở). */
    fun moHop(): HopActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        cho { main.findViewById<View>(R.id.btnHop) != null }
        main.findViewById<View>(R.id.btnHop).performClick()
        return moTiep(main)
    }

    /** Màn Họp → chạm cuộc họp mồi "Họp sơ kết quý" → màn kết quả của nó. */
    fun moKetQua(): KetQuaHopActivity {
        val hd = moHop()
        cho { hd.tim("Họp sơ kết quý") != null }
        bam(hd.tim("Họp sơ kết quý")!!)
        return moTiep(hd)
    }

    /** Dựng activity từ Intent mà [a] vừa mở. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> moTiep(a: Activity): T {
        val i = shadowOf(a).nextStartedActivity
        assertNotNull("chưa mở màn nào", i)
        val cls = Class.forName(i.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Chạm như người dùng: view gần nhất nhận chạm. */
    fun bam(v: View) {
        var x: View = v
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Bấm nút đồng ý của hộp thoại đang mở. */
    fun dongY(nut: Int = DialogInterface.BUTTON_POSITIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(nut).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MayChuGia.hop(id: String): JSONObject = synchronized(k) { JSONObject(hopTheoId(id)!!.toString()) }

    /** View chữ đang hiện đúng là [chu], không có thì view đầu tiên chứa [chu]. */
    fun Activity.tim(chu: String): TextView? = timTrong(window.decorView, chu)

    fun timTrong(v: View, chu: String): TextView? = timTrong(v) { it == chu } ?: timTrong(v) { it.contains(chu) }

    private fun timTrong(v: View, khop: (String) -> Boolean): TextView? {
        if (v is TextView && khop(v.text.toString())) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) timTrong(v.getChildAt(i), khop)?.let { return it }
        return null
    }

    /** Chờ [xong] tối đa [ms], chạy looper chính giữa các lần hỏi. */
    fun cho(ms: Long = 15000, xong: () -> Boolean) {
        val het = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (xong()) return
            assertTrue("hết giờ chờ", System.currentTimeMillis() < het)
            Thread.sleep(20)
        }
    }
}
