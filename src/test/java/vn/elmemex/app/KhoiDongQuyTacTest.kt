package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Quy tắc mà màn Hôm nay dựa vào: vuốt và thanh đổi ngày, nhóm việc, nhóm khẩn, dòng tóm tắt. */
class KhoiDongQuyTacTest {
    private val nay = LocalDate.of(2026, 3, 11)
    private fun viec(ma: String, han: LocalDate?, khan: Boolean = false) =
        Viec.tuJson(JSONObject().put("ma", ma).put("han", han?.toString() ?: JSONObject.NULL).put("khan", khan))!!

    @Test fun vuotNgangVaPhamViNgay() {
        // Phải → -1 (ngày trước), trái → +1; kéo gần dọc thì bỏ; vuốt nhanh chỉ cần 1/3 ngưỡng.
        assertEquals(-1, QuyTacHenLam.huongVuot(120f, 10f, 0f, 96f, 900f))
        assertEquals(1, QuyTacHenLam.huongVuot(-120f, 10f, 0f, 96f, 900f))
        assertEquals(0, QuyTacHenLam.huongVuot(120f, 70f, 0f, 96f, 900f))
        assertEquals(-1, QuyTacHenLam.huongVuot(40f, 0f, 1000f, 96f, 900f))
        assertEquals(0, QuyTacHenLam.huongVuot(20f, 0f, 1000f, 96f, 900f))
        assertEquals(0, QuyTacHenLam.huongVuot(90f, 0f, 500f, 96f, 900f))
        // Thanh ngày: ±400 ngày quanh hôm nay, đúng 400 vẫn được, quá thì từ chối (không kẹp).
        assertEquals(nay.plusDays(1), QuyTacHenLam.doiNgay(nay, 1, nay))
        assertEquals(nay.minusDays(400), QuyTacHenLam.doiNgay(nay.minusDays(399), -1, nay))
        assertNull(QuyTacHenLam.doiNgay(nay.plusDays(400), 1, nay))
        assertEquals("ngày mai", QuyTacHenLam.phuNgay(nay.plusDays(1), nay))
        assertEquals("3 ngày trước", QuyTacHenLam.phuNgay(nay.minusDays(3), nay))
    }

    @Test fun nhomHomNayVaTomTat() {
        val a = viec("A", nay); val b = viec("B", nay.minusDays(2)); val c = viec("C", nay.plusDays(2))
        val h = HomNay.tuJson(JSONObject()).copy(henLam = listOf(b), quaHan = listOf(b), hanHomNay = listOf(a), sapHan3Ngay = listOf(c))
        // Mỗi việc chỉ ở nhóm đầu tiên có nó; nhóm rỗng sau khi bỏ trùng thì không có.
        assertEquals(listOf("hen_lam" to listOf("B"), "han_hom_nay" to listOf("A"), "sap_han" to listOf("C")),
            QuyTacHenLam.nhomNgay(h, true).map { it.ma to it.viec.map { v -> v.ma } })
        assertEquals("Hạn ngày này", QuyTacHenLam.nhomNgay(h, false)[1].ten)
        // Nhóm khẩn: hạn hôm nay → sắp hạn (sớm trước) → quá hạn (mới trễ trước) → không hạn; bỏ trùng, bỏ việc đã khép.
        val ds = listOf(viec("K5", null, true), viec("K4", nay.minusDays(5), true), viec("K3", nay.minusDays(1), true),
            viec("K2", nay.plusDays(3), true), viec("K1", nay.plusDays(1), true), viec("K0", nay, true), viec("K0", nay, true),
            viec("X", nay, false), viec("D", nay, true))
        assertEquals(listOf("K0", "K1", "K2", "K3", "K4", "K5"), QuyTacHenLam.nhomKhan(ds, nay) { it.ma != "D" }.map { it.ma })
        assertEquals("2 việc hôm nay" to "1 khẩn · 3 quá hạn", QuyTacHenLam.tomTatGon(2, 1, 3))
        assertEquals("" to "1 khẩn", QuyTacHenLam.tomTatGon(0, 1, 0))
        assertEquals("Hôm nay không có việc đến hạn" to "", QuyTacHenLam.tomTatGon(0, 0, 0))
    }
}
