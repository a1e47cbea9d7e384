/*
 * Robolectric tests for TuanMoiActivity, opened from the Tuần tab of MainActivity against the fake
 * server; the tall screen qualifier lets every row be laid out. moTuanMoi starts the activity from
 * the intent MainActivity recorded, and viec() reads the rows back by parsing their accessibility
 * descriptions. Server data is changed under the lock s.k before the screen opens, and requests
 * are checked with s.gui by method and path. The command-creating buttons go through taoLenh,
 * which ties the new server command to the DuThaoActivity intent.
 */
package vn.elmemex.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.speech.tts.TextToSpeech
import vn.elmemex.app.DuThaoTro.bam
import vn.elmemex.app.DuThaoTro.cac
import vn.elmemex.app.DuThaoTro.cho
import vn.elmemex.app.DuThaoTro.coChu
import vn.elmemex.app.DuThaoTro.gui
import vn.elmemex.app.DuThaoTro.hop
import vn.elmemex.app.DuThaoTro.moApp
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Màn Tuần mới (TuanMoiActivity) từ tab Tuần, trên máy chủ giả. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class TuanMoiManHinhTest {
    @After fun ket() = MoiTruong.ket()

    /**
     * Kept between calls within a test, so opening the screen a second time reuses the same
     * MainActivity.
     */
    private lateinit var m: MainActivity

    /** Mở app → tab Tuần → "Tuần mới"; chờ gợi ý vẽ xong. */
    private fun moTuanMoi(): TuanMoiActivity {
        // Only the first call opens the app and taps the Tuần tab.
        if (!::m.isInitialized) {
            m = moApp()
            m.findViewById<View>(R.id.tab_tuan).performClick()
        }
        cho { m.findViewById<View>(R.id.btnTuanMoi).isShown }
        m.findViewById<View>(R.id.btnTuanMoi).performClick()
        // nextStartedActivity removes the intent, so each call builds the screen from the newest
        // start.
        val t = Robolectric.buildActivity(TuanMoiActivity::class.java, shadowOf(m).nextStartedActivity).setup().get()
        cho { t.window.decorView.coChu("Nhiệm vụ tuần mới") != null }
        return t
    }

    private val TuanMoiActivity.goc get() = window.decorView

    /** Các dòng việc theo thứ tự trên màn: (tên, đã chọn). */
    private fun TuanMoiActivity.viec() = goc.cac().mapNotNull { v -> v.contentDescription?.let { Regex("^Việc (\\d+): (.+?)\\. .*\\. (Đã|Chưa) chọn$").find(it) } }
        .sortedBy { it.groupValues[1].toInt() }.map { it.groupValues[2] to (it.groupValues[3] == "Đã") }.toList()

    /**
     * first throws if no task has this code; callers read under s.k.
     */
    private fun MayChuGia.viec(ma: String): JSONObject = d.getJSONArray("viec").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("ma") == ma }

    @Test
    fun hienGoiYCuaMayChu() {
        val s = MoiTruong.batDau()
        // V107 loses its due date and V104 is cancelled before the screen loads the suggestions.
        synchronized(s.k) { s.viec("V107").remove("han"); s.viec("V104").put("tt", "Hủy") }
        val t = moTuanMoi()
        assertEquals(listOf("Báo cáo kết quả thực hiện nhiệm vụ quý" to true, "Chuẩn bị nội dung họp giao ban tuần" to true,
            "Trả lời kiến nghị cử tri về tuyến đường liên xã" to true, "Tổng hợp đề xuất mua sắm thiết bị" to false,
            "Giấy mời họp sơ kết công tác 6 tháng" to false), t.viec())
        // Căn cứ của việc: văn bản giao.
        t.goc.cac().first { it.contentDescription?.startsWith("Việc 3: ") == true }.bam("Căn cứ")
        // The dialog for row 3 lists its assigning document with a bullet.
        assertTrue(hop("Trả lời kiến nghị cử tri").window!!.decorView.coChu("•  140/HĐND-TT") != null)
        hop("Trả lời kiến nghị cử tri").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // These lines follow from the changes above: one question, a task with no due date, and
        // V104 in the excluded group.
        assertTrue(t.goc.coChu("Câu hỏi cần trả lời (1)") != null)
        assertTrue(t.goc.coChu("«Tổng hợp đề xuất mua sắm thiết bị» chưa có hạn") != null)
        t.goc.bam("Việc đã loại (1)")
        cho { t.goc.coChu("Đã hủy · V104") != null }
        assertTrue(t.goc.coChu("Tổng kết tuần") != null && t.goc.coChu("Hoàn thành kế hoạch (PPC):") != null)
    }

    @Test
    fun chonDoiThuTuSuaTenGiuTheoTuan() {
        MoiTruong.batDau()
        val t = moTuanMoi()
        // Ticks the fifth row, which starts unticked.
        t.goc.cac().filterIsInstance<MaterialCheckBox>().first { it.contentDescription == "Chọn Giấy mời họp sơ kết công tác 6 tháng" }.performClick()
        // Đưa việc đầu xuống một bậc (hành động trợ năng của dòng, như kéo tay nắm).
        val dau = t.goc.cac().first { it.contentDescription?.startsWith("Việc 1: ") == true }
        // Runs the row's accessibility action labelled "Đưa xuống" by its id, the same move as
        // dragging the handle.
        dau.performAccessibilityAction(dau.createAccessibilityNodeInfo().actionList.first { it.label == "Đưa xuống" }.id, null)
        t.goc.bam("Chuẩn bị nội dung họp giao ban tuần")
        val h = hop("Sửa tên việc")
        // Extra spaces and a line break are entered on purpose; the expected name has them
        // collapsed to single spaces.
        h.window!!.decorView.cac().filterIsInstance<EditText>().first().setText("Chuẩn bị   họp giao ban\nthứ Hai")
        h.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The renamed task now sits first, because the first row was moved down one place.
        val sau = listOf("Chuẩn bị họp giao ban thứ Hai" to true, "Báo cáo kết quả thực hiện nhiệm vụ quý" to true)
        cho { t.viec().take(2) == sau }
        // The task ticked above stays last and is now ticked.
        assertEquals("Giấy mời họp sơ kết công tác 6 tháng" to true, t.viec().last())
        // Finishing and reopening the screen checks that this week's edits survive.
        t.finish()
        // Mở lại màn: bản sửa của tuần này còn nguyên.
        val lai = moTuanMoi()
        assertEquals(t.viec(), lai.viec())
        assertTrue(lai.goc.coChu("Đã chọn 6/6") != null)
    }

    @Test
    fun quaMuoiHaiViecBiTuChoi() {
        val s = MoiTruong.batDau()
        synchronized(s.k) {
            // Eight copies of V102, coded V20 to V27, bring the count shown to 14, of which 13 are
            // ticked.
            repeat(8) { i -> s.d.getJSONArray("viec").put(JSONObject(s.viec("V102").toString()).put("ma", "V2${i}").put("ten", "Việc thêm số $i")) }
        }
        val t = moTuanMoi()
        assertTrue(t.goc.coChu("Đã chọn 13/14") != null)
        t.goc.bam("Tạo tệp gửi lãnh đạo")
        // The limit is 12, so the message asks to untick 1.
        cho { t.goc.coChu("Tối đa 12 việc — bỏ chọn bớt 1 việc") != null }
        // A refused list sends neither the approval nor a command.
        assertTrue(s.gui("POST", "/api/goi-y-tuan/duyet").isEmpty() && s.gui("POST", "/api/lenh").isEmpty())
    }

    @Test
    fun lapLaiGoiYHoiMayChuRoiTaiLai() {
        val s = MoiTruong.batDau()
        val t = moTuanMoi()
        // Dịch vụ theo dõi app bật ở lúc mở: nghe kênh, nơi máy chủ báo gợi ý mới.
        val y = generateSequence { shadowOf(DuThaoTro.app).nextStartedService }.first { it.component?.className == DichVuTheoDoi::class.java.name }
        val dv = Robolectric.buildService(DichVuTheoDoi::class.java, y).create().startCommand(0, 1)
        // finally destroys the service so it does not outlive the test.
        try {
            val truoc = s.gui("GET", "/api/goi-y-tuan").size
            t.goc.bam("Lập lại gợi ý")
            cho { t.goc.coChu("Đã nhờ máy tính lập lại gợi ý") != null }
            assertEquals(1, s.gui("POST", "/api/goi-y-tuan/lap").size)
            // The argument 15 goes to cho here; a new GET of the suggestions after "lập" shows the
            // screen reloaded.
            cho(15) { s.gui("GET", "/api/goi-y-tuan").size > truoc }
        } finally { dv.destroy() }
    }

    /** Bấm [nut], chờ lệnh mới tạo trên máy chủ; màn Dự thảo của lệnh đó được mở. */
    private fun taoLenh(s: MayChuGia, t: TuanMoiActivity, nut: String): JSONObject {
        t.goc.bam(nut)
        cho { shadowOf(t).peekNextStartedActivity() != null }
        val y = shadowOf(t).nextStartedActivity
        assertEquals(DuThaoActivity::class.java.name, y.component?.className)
        // single also checks that exactly one command was posted.
        val than = JSONObject(s.gui("POST", "/api/lenh").single().than)
        // The newest entry of the server's lenh array is the command just made; its id must match
        // the intent's lenh_id.
        val id = synchronized(s.k) { s.d.getJSONArray("lenh").let { a -> a.getJSONObject(a.length() - 1) } }.getString("id")
        assertEquals(id, y.getStringExtra("lenh_id"))
        return than
    }

    @Test
    fun taoTepGuiLanhDaoDuyetDanhSachRoiMoDuThao() {
        val s = MoiTruong.batDau()
        val than = taoLenh(s, moTuanMoi(), "Tạo tệp gửi lãnh đạo")
        val duyet = JSONObject(s.gui("POST", "/api/goi-y-tuan/duyet").single().than).getJSONArray("dong")
        // The approval carries the five rows of the default suggestion, in screen order.
        assertEquals(5, duyet.length())
        assertEquals("Báo cáo kết quả thực hiện nhiệm vụ quý", duyet.getJSONObject(0).getString("ten"))
        assertEquals("kh_tuan_toi", than.getString("mau_id"))
        assertTrue(than.getString("yeu_cau").contains("- Rà soát danh mục hồ sơ lưu trữ"))
    }

    @Test
    fun taoTepTongKetMoDuThao() {
        val s = MoiTruong.batDau()
        val than = taoLenh(s, moTuanMoi(), "Tạo tệp tổng kết")
        assertEquals("bc_tuan", than.getString("mau_id"))
        // The summary file uses template bc_tuan and does not approve the list.
        assertTrue(s.gui("POST", "/api/goi-y-tuan/duyet").isEmpty())
    }

    @Test
    fun ngheDocDanhSachDaChon() {
        MoiTruong.batDau()
        val t = moTuanMoi()
        t.goc.bam("Nghe")
        cho { t.goc.coChu("Dừng") != null }
        // Bộ đọc của DocTo (đối tượng sống suốt tiến trình): dựng ở bài thử trước thì báo khởi động xong lại.
        val tts = { DocTo::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech? }
        cho { tts() != null }
        // If nothing has been spoken, init success is reported by hand so the queued text is read.
        if (shadowOf(tts()).lastSpokenText == null) shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        cho { shadowOf(tts()).lastSpokenText != null }
        val doc = shadowOf(tts()).lastSpokenText
        assertTrue(doc, doc.startsWith("Gợi ý nhiệm vụ tuần") && doc.contains("Trả lời kiến nghị cử tri về tuyến đường liên xã"))
    }

    @Test
    fun chiaSeNhiemVuTuan() {
        MoiTruong.batDau()
        val t = moTuanMoi()
        t.goc.bam("Chia sẻ")
        val h = hop("Chia sẻ")
        // Picking the first share item starts a chooser that wraps the send intent.
        h.listView.performItemClick(null, 0, 0)
        cho { shadowOf(t).peekNextStartedActivity() != null }
        val y = shadowOf(t).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, y.action)
        val chu = (y.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only ticked tasks are shared; the invitation is unticked by default.
        assertTrue(chu, chu.startsWith("Nhiệm vụ tuần") && chu.contains("- Chuẩn bị nội dung họp giao ban tuần") && !chu.contains("Giấy mời"))
    }
}
