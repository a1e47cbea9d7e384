/*
 * Exercises QuyTacHangCho, which decides what happens to a queued ThaoTac before sending, classes
 * the reply afterwards, moves an action in and out of pause and picks what a manual retry resends.
 * Each queue is a plain list built with tt, so no state is shared between tests and the list order
 * is the order the rules see.
 */
package vn.elmemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hàng chờ thao tác: trước/sau khi gửi, tạm dừng, thử lại. */
class QuyTacHangChoTest {
    private fun tt(id: String, ma: String = "V1", loai: String = "ghi_chu", dung: Boolean = false) =
        ThaoTac(id, ma, loai, null, null, "x", "2026-03-10T08:00:00+07:00", tamDung = dung)

    /**
     * A paused action is skipped itself (BO_QUA) and holds back later ones with its code, so b
     * gets GIU_THEO behind a. The action c has another code, so it is sent unless the first
     * boolean is false or the second is true. ra_lenh actions and the _moi code are not counted as
     * held.
     */
    @Test fun truocKhiGuiGiuTheoThaoTacTruocDangDung() {
        val a = tt("a", dung = true); val b = tt("b"); val c = tt("c", ma = "V2")
        val lenh = tt("l", loai = "ra_lenh"); val moi = tt("m", ma = "_moi")
        val hang = listOf(a, b, c, lenh, moi)
        assertEquals(QuyTacHangCho.TruocKhiGui.BO_QUA, QuyTacHangCho.truocKhiGui(a, hang, true, false))
        assertEquals(QuyTacHangCho.TruocKhiGui.GIU_THEO, QuyTacHangCho.truocKhiGui(b, hang, true, false))
        assertEquals(QuyTacHangCho.TruocKhiGui.GUI, QuyTacHangCho.truocKhiGui(c, hang, true, false))
        assertEquals(QuyTacHangCho.TruocKhiGui.CHO, QuyTacHangCho.truocKhiGui(c, hang, false, false))
        assertEquals(QuyTacHangCho.TruocKhiGui.CHO, QuyTacHangCho.truocKhiGui(c, hang, true, true))
        assertFalse(QuyTacHangCho.coTruocDangDung(lenh.copy(maViec = "V1"), hang))
        assertFalse(QuyTacHangCho.coTruocDangDung(moi, hang))
    }

    /**
     * The last argument changes the outcome together with the status: 29 gives CHO for 402 but
     * TAM_DUNG for 503, and -1 with 28 still gives THU_LAI.
     */
    @Test fun sauKhiGuiTheoMa() {
        val s = QuyTacHangCho::sauKhiGui
        assertEquals(QuyTacHangCho.SauKhiGui.XONG, s(200, true, null, 0))
        assertEquals(QuyTacHangCho.SauKhiGui.TU_CHOI, s(200, true, false, 0))
        assertEquals(QuyTacHangCho.SauKhiGui.CHO, s(402, false, null, 29))
        assertEquals(QuyTacHangCho.SauKhiGui.TU_CHOI, s(404, false, null, 0))
        assertEquals(QuyTacHangCho.SauKhiGui.THU_LAI, s(429, false, null, 0))
        assertEquals(QuyTacHangCho.SauKhiGui.THU_LAI, s(-1, false, null, 28))
        assertEquals(QuyTacHangCho.SauKhiGui.TAM_DUNG, s(503, false, null, 29))
        assertEquals("Không tới được máy chủ (mạng)", QuyTacHangCho.moTaLoi(0))
        assertEquals("Máy chủ lỗi (502)", QuyTacHangCho.moTaLoi(502))
    }

    @Test fun dungVaThuLaiGiuLucTao() {
        val t = QuyTacHangCho.sauLoi(tt("a"), 500)
        assertEquals(1, t.soLanLoi)
        val d = QuyTacHangCho.khiDung(t, null, "2026-03-11T09:00:00+07:00")
        assertTrue(d.tamDung)
        assertEquals("Máy chủ lỗi (500)", d.loiCuoi)
        assertEquals("2026-03-11T09:00:00+07:00", d.dungLuc)
        assertEquals(t.luc, d.luc)
        val l = QuyTacHangCho.khiThuLai(d)
        assertFalse(l.tamDung)
        assertNull(l.dungLuc)
        assertEquals(t.luc, l.luc)
        // Manual retry sets soLanLoi to NGUONG_LOI minus SO_LAN_THU_TAY rather than to zero, and
        // luc stays as created through both steps.
        assertEquals(QuyTacHangCho.NGUONG_LOI - QuyTacHangCho.SO_LAN_THU_TAY, l.soLanLoi)
    }

    /**
     * With null, every paused action except ra_lenh is resent. With an id, that action is resent
     * plus the paused ones sharing its code. A ra_lenh id or an unknown id selects nothing.
     */
    @Test fun canThuLaiKeoTheoThaoTacCungViec() {
        val hang = listOf(tt("a", dung = true), tt("b", ma = "V2", dung = true), tt("c", dung = true),
            tt("d", loai = "ra_lenh", dung = true), tt("e"))
        assertEquals(listOf("a", "b", "c"), QuyTacHangCho.canThuLai(hang, null).map { it.id })
        assertEquals(listOf("a", "c"), QuyTacHangCho.canThuLai(hang, "a").map { it.id })
        assertEquals(emptyList<ThaoTac>(), QuyTacHangCho.canThuLai(hang, "d"))
        assertEquals(emptyList<ThaoTac>(), QuyTacHangCho.canThuLai(hang, "khong"))
        assertEquals("1 thao tác chưa đồng bộ được", QuyTacHangCho.canhBao(1))
    }

    /**
     * Content is cut to 30 characters and the name to 40, each counting the ellipsis. A blank name
     * falls back to the code, and the _moi code shows the label alone.
     */
    @Test fun moTaCatTen() {
        assertEquals("Ghi chú: " + "g".repeat(29) + "… · " + "t".repeat(39) + "…",
            QuyTacHangCho.moTa(tt("a").copy(noiDung = "g".repeat(31)), "t".repeat(41)))
        assertEquals("Đánh dấu Xong · V1", QuyTacHangCho.moTa(tt("a", loai = "xong_viec"), " "))
        assertEquals("Đánh dấu Xong", QuyTacHangCho.moTa(tt("a", ma = "_moi", loai = "xong_viec")))
    }
}
