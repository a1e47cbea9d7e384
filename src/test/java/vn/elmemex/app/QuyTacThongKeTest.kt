/*
 * Exercises QuyTacThongKe: reading the statistics JSON with defaults, formatting numbers with a
 * decimal comma, building metric cards with arrows against the previous period, and computing
 * chart geometry. The geometry tests use k, a 200 by 100 frame at the origin, where larger values
 * get smaller y.
 */
package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Thống kê: đọc JSON, định dạng số, thẻ chỉ số và hình học biểu đồ. */
class QuyTacThongKeTest {
    private val k = KhungVe(0f, 0f, 200f, 100f)

    /**
     * A missing ky reads as tuan, eisenhower gets all four keys in a fixed order, and a blank
     * ten_doc falls back to the key. Non-object or malformed entries are dropped. A partial
     * ky_truoc keeps what it has, with tong left null.
     */
    @Test fun docJsonThieuTruongDungMacDinh() {
        val tk = QuyTacThongKe.docJson(JSONObject("""{
            "eisenhower":{"lam_ngay":["A"," ",""]},
            "ten_viec":{"A":{"ten_doc":""},"B":5},
            "ty_le":{"ppc":"x","dung_han":0.5},
            "chuoi":[{"nhan":"T1","vao":3,"mo_cuoi":null},7],
            "lich_nhiet":[{"ngay":"2026-03-02","xong":2},{"ngay":"sai"}],
            "ky_truoc":{"thoi_gian":{"trung_vi_ngay":2}}}"""))
        assertEquals("tuan", tk.ky)
        assertEquals(listOf("lam_ngay", "len_lich", "uy_thac", "xem_lai"), tk.eisenhower.keys.toList())
        assertEquals(listOf("A"), tk.eisenhower["lam_ngay"])
        assertEquals("A", tk.tenViec["A"]?.tenDoc)
        assertEquals(setOf("A"), tk.tenViec.keys)
        assertNull(tk.tyLe.ppc)
        assertEquals(0.5, tk.tyLe.dungHan!!, 0.0)
        assertEquals(1, tk.chuoi.size)
        assertNull(tk.chuoi[0].moCuoi)
        assertEquals(listOf(LocalDate.of(2026, 3, 2)), tk.lichNhiet.map { it.ngay })
        assertEquals(0, tk.thoiGian.soMau)
        assertEquals(2.0, tk.kyTruoc!!.thoiGian!!.trungVi!!, 0.0)
        assertNull(tk.kyTruoc!!.tong)
    }

    /**
     * A rise in Việc is shown with no verdict, and 0.703 against 0.7 counts as flat. A lower
     * median is judged good and a higher open count bad, so which direction counts as good differs
     * per card.
     */
    @Test fun theSoMuiTenTheoKyTruoc() {
        val tk = QuyTacThongKe.docJson(JSONObject("""{
            "tong":{"viec":5,"xong":4,"xong_tre":1,"dang_mo":2},
            "ty_le":{"dung_han":0.8,"ppc":0.703},
            "thoi_gian":{"trung_vi_ngay":2.5,"so_mau":7},
            "ky_truoc":{"tong":{"viec":3,"xong":4,"dang_mo":1},"ty_le":{"dung_han":0.9,"ppc":0.7},
                        "thoi_gian":{"trung_vi_ngay":3}}}"""))
        val the = QuyTacThongKe.theSo(tk).associateBy { it.nhan }
        assertEquals("↑", the["Việc"]!!.muiTen); assertNull(the["Việc"]!!.tot)
        assertEquals("→", the["Xong"]!!.muiTen)
        assertEquals("trễ 1", the["Xong"]!!.phu)
        assertEquals("↓", the["Đúng hạn"]!!.muiTen); assertEquals(false, the["Đúng hạn"]!!.tot)
        assertEquals("→", the["PPC"]!!.muiTen)
        assertEquals("2,5 ngày", the["Trung vị"]!!.giaTri)
        assertEquals("7 mẫu", the["Trung vị"]!!.phu)
        assertEquals(true, the["Trung vị"]!!.tot)
        assertEquals(false, the["Đang mở"]!!.tot)
    }

    /**
     * 1.25 becomes 1,3, rounding half up to one decimal, and a missing previous value gives no
     * arrow. Only a 404 carrying khong_tim_thay counts as mayChuChuaCo.
     */
    @Test fun dinhDangSo() {
        assertEquals("—", QuyTacThongKe.so(null))
        assertEquals("12", QuyTacThongKe.so(12.0))
        assertEquals("1,3", QuyTacThongKe.so(1.25))
        assertEquals("70%", QuyTacThongKe.phanTram(0.704))
        assertEquals("" to null, QuyTacThongKe.muiTen(1.0, null, true))
        assertTrue(QuyTacThongKe.mayChuChuaCo(404, JSONObject("""{"loi":"khong_tim_thay"}""")))
        assertFalse(QuyTacThongKe.mayChuChuaCo(404, JSONObject("""{"loi":"khong_co_quyen"}""")))
        assertFalse(QuyTacThongKe.mayChuChuaCo(500, null))
    }

    /**
     * 37 rounds up to 40 in steps of 10 and 501 to 600 in steps of 200, while 3 stays 3 and 0
     * still gets a top of 4. y clamps values outside the scale to the frame edges.
     */
    @Test fun thangDoBuocTron() {
        assertEquals(ThangDo(40.0, 10.0), QuyTacThongKe.thangDo(37.0))
        assertEquals(ThangDo(3.0, 1.0), QuyTacThongKe.thangDo(3.0))
        assertEquals(ThangDo(4.0, 1.0), QuyTacThongKe.thangDo(0.0))
        assertEquals(ThangDo(600.0, 200.0), QuyTacThongKe.thangDo(501.0))
        val td = ThangDo(40.0, 10.0)
        assertEquals(100f, QuyTacThongKe.y(-3.0, td, k), 0f)
        assertEquals(0f, QuyTacThongKe.y(99.0, td, k), 0f)
        assertEquals(50f, QuyTacThongKe.y(20.0, td, k), 0f)
    }

    /**
     * With counts 3 and 1, the first line point is at y 25, a 75 percent share of the height. The
     * second point sits at x 150, the centre of the right half. The exact frame centre lies in no
     * Eisenhower cell.
     */
    @Test fun paretoTichLuyVaODiem() {
        val ds = listOf(NhomTk("A", "", 3, 0, 0, 0, null), NhomTk("B", "", 1, 0, 0, 0, 0.9))
        val (cot, duong) = QuyTacThongKe.pareto(ds, k)
        assertEquals(2, cot.size)
        assertEquals(0f, cot[0].tren, 0f)
        assertEquals(25f, duong[0]!!.y, 0.01f)
        assertEquals(10f, duong[1]!!.y, 0.01f)
        assertEquals(150f, duong[1]!!.x, 0f)
        val o = QuyTacThongKe.oEisenhower(k)
        assertEquals(3, QuyTacThongKe.oTai(150f, 80f, o))
        assertEquals(-1, QuyTacThongKe.oTai(100f, 50f, o))
    }

    /**
     * The span starts on a Wednesday and ends the next Monday, so rows are weekdays counted from
     * Monday and columns are weeks. Any nonzero count gets at least level 1.
     */
    @Test fun luoiNhietTheoTuan() {
        val o = QuyTacThongKe.luoiNhiet(LocalDate.of(2026, 3, 4), LocalDate.of(2026, 3, 9))
        assertEquals(6, o.size)
        assertEquals(0 to 2, o[0].cot to o[0].hang)
        assertEquals(1 to 0, o[5].cot to o[5].hang)
        assertEquals(2, QuyTacThongKe.soCotNhiet(o))
        assertEquals(2, QuyTacThongKe.mucNhiet(3, 10))
        assertEquals(1, QuyTacThongKe.mucNhiet(1, 100))
        assertEquals(0, QuyTacThongKe.mucNhiet(0, 10))
    }
}
