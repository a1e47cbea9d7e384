/*
 * Tests the pure helper objects: server address normalisation and the allow check, the device code
 * and its header encoding, grouping a code for display, and approval-code expiry arithmetic. Each
 * assertion pins one input to its output, with no Android runtime or network.
 */
package vn.elmemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Địa chỉ máy chủ, mã máy và hạn mã duyệt (những phần không dựa vào chuỗi đã ẩn). */
class DiaChiVaMaTest {
    @Test fun chuanHoaDiaChiVaChoPhep() {
        assertEquals("", DiaChiMayChu.chuanHoa("   "))
        assertEquals("http://localhost:8080", DiaChiMayChu.chuanHoa(" localhost:8080 "))
        assertEquals("https://may.example/thu-ky", DiaChiMayChu.chuanHoa("may.example/thu-ky"))
        assertEquals("HTTPS://may.example", DiaChiMayChu.chuanHoa("HTTPS://may.example"))
        assertTrue(DiaChiMayChu.laNoiBo("[::1]"))
        assertFalse(DiaChiMayChu.laNoiBo("may.example"))
        assertTrue(DiaChiMayChu.choPhep("https://may.example"))
        assertFalse(DiaChiMayChu.choPhep("ftp://may.example"))
        assertFalse(DiaChiMayChu.choPhep("may.example"))
    }

    /**
     * The code is M- followed by five groups of four upper-case hex digits. It is stable for equal
     * inputs and changes with the first input. ASCII header values pass unchanged, while non-ASCII
     * text is percent-encoded as UTF-8, including its space. Eight characters split 4-4; three are
     * left alone.
     */
    @Test fun maThietBiVaHeader() {
        val ma = QuyTacBanQuyen.maThietBi("id", "hang", "model")
        assertTrue(Regex("M-([0-9A-F]{4}-){4}[0-9A-F]{4}").matches(ma))
        assertEquals(ma, QuyTacBanQuyen.maThietBi("id", "hang", "model"))
        assertTrue(ma != QuyTacBanQuyen.maThietBi("id2", "hang", "model"))
        assertEquals("Pixel 8", QuyTacBanQuyen.giaTriHeader("Pixel 8"))
        assertEquals("Th%C6%B0%20k%C3%BD", QuyTacBanQuyen.giaTriHeader("Thư ký"))
        assertEquals("ABCD-2345", QuyTacKetNoiApp.hienMa("ABCD2345"))
        assertEquals("ABC", QuyTacKetNoiApp.hienMa("ABC"))
    }

    /**
     * 60 001 ms ahead is just over one minute and yields 2, so minutes round up. A passed deadline
     * yields 0, not a negative. A deadline equal to now is expired, and a null one never is.
     */
    @Test fun hanMaDuyet() {
        assertNull(QuyTacDuyetMayTinh.conPhut(null, 0))
        assertEquals(2, QuyTacDuyetMayTinh.conPhut(60_001, 0))
        assertEquals(0, QuyTacDuyetMayTinh.conPhut(0, 5_000))
        assertTrue(QuyTacDuyetMayTinh.daHetHan(1000, 1000))
        assertFalse(QuyTacDuyetMayTinh.daHetHan(null, 1000))
        assertEquals(CachDuyet.CHUA_DANG_NHAP, QuyTacDuyetMayTinh.cachDuyet(false, "", ""))
    }
}
