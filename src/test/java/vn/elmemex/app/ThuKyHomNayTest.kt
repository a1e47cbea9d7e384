package vn.elmemex.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vn.elmemex.stubs.MoiTruong

/** Thư ký trên tab Hôm nay: câu thư ký hỏi, ghi nhớ «Nhớ: …» và màn Thư ký nhớ. Màn cao để danh sách hiện đủ thẻ. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ThuKyHomNayTest {
    @After fun ket() = MoiTruong.ket()


    @Test fun traLoiCauHoiThuKyGuiSauNhipHoanTac() {
        val s = MoiTruong.batDau()
        val goc = ThuKyTro.main().window.decorView
        ThuKyTro.bam(goc, "Gộp vào V104")
        ThuKyTro.doi { ThuKyTro.tim(goc, "Hoàn tác") != null }
        assertNull(ThuKyTro.tim(goc, "Việc tổng hợp đề xuất mua sắm có vẻ trùng"))
        // "Giữ nguyên": thư ký nhớ để không hỏi lại (ghi vào bộ nhớ).
        ThuKyTro.bam(goc, "Giữ nguyên")
        // Trong 5 giây hoàn tác chưa gửi gì.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Thread.sleep(500)
        assertFalse(ThuKyTro.daNhan(s, "/api/viec/V107/thao-tac") || ThuKyTro.daNhan(s, "/api/bo-nho"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/viec/V107/thao-tac", "\"noi_dung\":\"V104\"") }
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/bo-nho", "\"hoi_id\":\"h1\"") }
        ThuKyTro.doi { synchronized(s.k) { s.d.getJSONArray("thu_ky_hoi").length() == 0 } }
        assertEquals("Hủy", synchronized(s.k) { s.d.getJSONArray("viec").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("ma") == "V107" }.getString("tt") })
    }

    @Test fun nhoGhiVaoBoNhoVaHienOThuKyNho() {
        val s = MoiTruong.batDau()
        val m = ThuKyTro.main()
        m.findViewById<View>(R.id.btnThemViec).performClick()
        val hop = ThuKyTro.hop().window!!.decorView
        ThuKyTro.timKieu(hop, EditText::class.java)!!.setText("Nhớ: Họp giao ban luôn vào sáng thứ Hai")
        ThuKyTro.bam(hop, "Ghi thành việc + nhắc")
        assertEquals("Thư ký đã ghi nhớ: Họp giao ban luôn vào sáng thứ Hai", ShadowToast.getTextOfLatestToast())
        ThuKyTro.doi { ThuKyTro.daNhan(s, "/api/bo-nho", "Họp giao ban luôn vào sáng thứ Hai") }
        // Mở chi tiết: nút "Thư ký nhớ" trên thẻ rà soát mở màn bộ nhớ.
        ThuKyTro.bam(m.window.decorView, "Chi tiết")
        ThuKyTro.bam(m.window.decorView, "Thư ký nhớ")
        val nho = ThuKyTro.mo(m).window.decorView
        ThuKyTro.doi { ThuKyTro.tim(nho, "Họp giao ban luôn vào sáng thứ Hai") != null && ThuKyTro.tim(nho, "ĐIỀU CẦN NHỚ (2)") != null }
        ThuKyTro.doi { ThuKyTro.tim(nho, "Thư ký nhớ 2 điều") != null }
        // Đang gõ dở thì tín hiệu làm mới vẽ lại màn mà không mất chữ trong ô.
        ThuKyTro.timKieu(nho, EditText::class.java)!!.setText("Gọi lại phòng Tài chính")
        TinHieu.bao(); ThuKyTro.doi { true }
        assertEquals("Gọi lại phòng Tài chính", ThuKyTro.timKieu(nho, EditText::class.java)!!.text.toString())
    }
}
