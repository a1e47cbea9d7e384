/*
 * Drives MainActivity under Robolectric against the fake server from MoiTruong.batDau, entering
 * commands either as typed text on the Hỏi tab or by voice through btnMic. Each test starts fresh
 * through moApp, which fills the shared fields s and m, and the @After hook calls MoiTruong.ket.
 * Results are checked in three places: spoken text read through ThuKyTro, dialogs found with
 * ShadowDialog, and requests the fake server received, matched by ThuKyTro.daNhan on a path plus
 * an optional body fragment. Commands that change a task only reach the server after the dialog's
 * positive button is pressed.
 */
package vn.elmemex.app

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MayChuGia
import vn.elmemex.stubs.MoiTruong

/** Câu lệnh gõ ở tab Hỏi hoặc nói vào micro thanh trên: DieuPhoiLenh làm tại máy hoặc hỏi thư ký. */
@RunWith(RobolectricTestRunner::class)
class ThuKyLenhTest {
    @After fun ket() = MoiTruong.ket()

    /**
     * lateinit: reading s or m before moApp throws UninitializedPropertyAccessException.
     */
    private lateinit var s: MayChuGia
    private lateinit var m: MainActivity

    /**
     * Must run before tabHoi or any use of s and m; go already calls it.
     */
    private fun moApp() { s = MoiTruong.batDau(); m = ThuKyTro.main() }

    private fun tabHoi(): View {
        // The tab is selected first because the fragment looked up by tag "hoi" exists only after
        // selection; the !! and requireView both throw if it is missing or has no view yet.
        m.findViewById<BottomNavigationView>(R.id.dieuHuong).selectedItemId = R.id.tab_hoi
        return m.supportFragmentManager.findFragmentByTag("hoi")!!.requireView()
    }

    /** Mở app, sang tab Hỏi, gõ câu rồi gửi. */
    private fun go(cau: String) {
        // go opens a new app itself, so a test that uses go must not call moApp again.
        moApp()
        val f = tabHoi()
        f.findViewById<EditText>(R.id.edHoi).setText(cau)
        f.findViewById<View>(R.id.btnGui).performClick()
    }

    /**
     * The condition holds only when the latest dialog is showing and some text from
     * ThuKyTro.chuHop starts with the title; with no dialog, let yields null, which is not equal
     * to true.
     */
    private fun doiHop(tieuDe: String) = ThuKyTro.doi { ShadowDialog.getLatestDialog()?.let { it.isShowing && ThuKyTro.chuHop().any { c -> c.startsWith(tieuDe) } } == true }

    @Test fun noiHomNayDocBanTin() {
        moApp()
        ThuKyTro.choNghe()
        // The count is taken before the mic is pressed, so ThuKyTro.doiNoi is given the number of
        // sentences spoken before this command.
        val daNoi = ThuKyTro.soCauDaNoi()
        m.findViewById<View>(R.id.btnMic).performClick()
        ThuKyTro.noi("hôm nay có việc gì")
        val doc = ThuKyTro.doiNoi(daNoi).spokenTextList.last()
        doiHop("Bản tin")
        // Either wording is accepted for the spoken news summary.
        assertTrue(doc.contains("việc đến hạn") || doc.startsWith("Cuối ngày"))
        assertTrue(ThuKyTro.chuHop().any { it.contains("việc quá hạn") })
    }

    @Test fun goTuanNayDocTomTat() {
        go("tuần này còn việc gì")
        val doc = ThuKyTro.doiNoi(ThuKyTro.soCauDaNoi()).spokenTextList.last()
        doiHop("Tuần ")
        // For example, "Tuần 23: còn 4 việc chưa xong." matches: a week number, anything, then "
        // còn", a count and "việc chưa xong".
        assertTrue(doc, doc.matches(Regex("Tuần \\d+.* còn \\d+ việc chưa xong.*")))
        // The dialog must contain a line that begins with the spoken text up to " còn" and also
        // mentions unfinished tasks.
        assertTrue(ThuKyTro.chuHop().any { it.startsWith(doc.substringBefore(" còn")) && "việc chưa xong" in it })
    }

    @Test fun goXongViecGhiThaoTac() {
        go("xong việc báo cáo nhiệm vụ quý")
        doiHop("Đánh dấu XONG")
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        // The xong_viec request for V101 is expected only after the confirm button, not when the
        // dialog opens.
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/viec/V101/thao-tac", "\"xong_viec\"") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Đã ghi — Xong: Báo cáo kết quả"))
    }

    @Test fun goDoiViecSangThuSau() {
        go("dời việc chuẩn bị họp giao ban sang thứ sáu")
        doiHop("Dời hạn sang")
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        // TemporalAdjusters.next is strictly after today, so when the test runs on a Friday the
        // expected date is the Friday one week later.
        val thuSau = TgVN.homNay().with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/viec/V102/thao-tac", "\"han_moi\":\"$thuSau\"") }
    }

    @Test fun goTrinhMoDuThao() {
        go("trình dự thảo văn bản 140/HĐND-TT")
        // Nothing is sent to the server here; the command opens DuThaoActivity for command 1001
        // with action "trinh".
        ThuKyTro.doi { shadowOf(m).peekNextStartedActivity() != null }
        val y = shadowOf(m).nextStartedActivity
        assertEquals(DuThaoActivity::class.java.name, y.component?.className)
        assertEquals("1001", y.getStringExtra("lenh_id"))
        assertEquals("trinh", y.getStringExtra("hanh_dong"))
    }

    @Test fun cauKhacHoiThuKyVaGhiDeXuat() {
        go("Việc nào đang quá hạn?")
        val f = tabHoi()
        // A question the command rules do not handle goes to the assistant, whose reply lists a
        // suggested action; pressing "Làm" sends it as xong_viec for V103.
        ThuKyTro.doi { ThuKyTro.tim(f, "Đánh dấu XONG «Trả lời kiến nghị") != null }
        assertTrue(ThuKyTro.chu(f).any { it.startsWith("Có 1 việc liên quan") })
        ThuKyTro.bam(f, "Làm")
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/viec/V103/thao-tac", "xong_viec") }
    }

    /** Câu lệnh mẫu trong hộp giao thư ký (mở bằng lệnh xử lý văn bản): lưu, dùng, xoá. */
    @Test fun mauLenhLuuDungXoa() {
        go("xử lý văn bản 125/UBND-VP: soạn báo cáo kết quả quý")
        doiHop("Báo cáo kết quả thực hiện")
        // The field is found by its prefilled text now, so o still points at it after the later
        // dialogs open and close.
        val o = ThuKyTro.hop().window!!.decorView.let { d -> ThuKyTro.tim(d, "Soạn báo cáo kết quả quý") as EditText }
        // Saving asks for a short name first; the positive button of that second dialog sends the
        // template to /api/lenh/mau.
        ThuKyTro.bamHop("☆ Lưu câu này")
        ThuKyTro.doi { ThuKyTro.chuHop().any { it.startsWith("Tên ngắn") } }
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/lenh/mau", "Soạn báo cáo kết quả quý") }
        // Hộp giao còn mở: nhóm "Câu lệnh của tôi" hiện câu vừa lưu; chạm để điền lại.
        val giao = ShadowDialog.getShownDialogs().first { d -> ThuKyTro.chu(d.window!!.decorView).any { it.startsWith("Báo cáo kết quả thực hiện") } }
        ThuKyTro.doi { ThuKyTro.tim(giao.window!!.decorView, "Câu lệnh của tôi · 1") != null }
        // Read under the server lock s.k; the first entry of cua_toi is the template just saved.
        val idMau = synchronized(s.k) { s.d.getJSONObject("mau_lenh").getJSONArray("cua_toi").getJSONObject(0).getString("id") }
        // Clearing the field first shows that tapping the saved chip is what refills it.
        o.setText("")
        // The chip label is computed with QuyTacMauLenh.nhanTuCau so the test finds the same text
        // the app shows.
        ThuKyTro.bam(giao.window!!.decorView, QuyTacMauLenh.nhanTuCau("Soạn báo cáo kết quả quý"))
        assertEquals("Soạn báo cáo kết quả quý", o.text.toString())
        (giao as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The command sent from the dialog carries the id of the template that was used.
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/lenh", "\"mau_id\":\"$idMau\"") }
        // Mở lại hộp: giữ lâu câu của mình để xoá.
        val f = tabHoi()
        // A second command reopens the delegate dialog; the "Câu lệnh của tôi" group must be
        // tapped to list the saved chip.
        f.findViewById<EditText>(R.id.edHoi).setText("xử lý văn bản 125/UBND-VP: soạn báo cáo")
        f.findViewById<View>(R.id.btnGui).performClick()
        doiHop("Báo cáo kết quả thực hiện")
        val hop2 = ThuKyTro.hop().window!!.decorView
        ThuKyTro.bam(hop2, "Câu lệnh của tôi")
        ThuKyTro.doi { ThuKyTro.tim(hop2, QuyTacMauLenh.nhanTuCau("Soạn báo cáo kết quả quý")) != null }
        // A long press on the chip asks for confirmation before deleting.
        ThuKyTro.tim(hop2, QuyTacMauLenh.nhanTuCau("Soạn báo cáo kết quả quý"))!!.performLongClick()
        ThuKyTro.doi { ThuKyTro.chuHop().any { it.startsWith("Xóa câu lệnh của bạn?") } }
        ThuKyTro.nutHop(Dialog.BUTTON_POSITIVE)
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/lenh/mau/$idMau/xoa") }
        // After the only saved template is deleted, the group header disappears from the open
        // dialog.
        ThuKyTro.doi { ThuKyTro.tim(hop2, "Câu lệnh của tôi") == null }
    }
}
