package vn.elmemex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Quy tắc mà tab Cài đặt dựa vào: bản app mới, mã đặt lại mật khẩu web, danh sách mô hình AI. */
class CaiDatQuyTacTest {
    private fun j(s: String) = JSONObject(s)

    @Test fun banAppMoi() {
        assertNull(QuyTacCapNhat.docAppMoi(j("""{"version_code":0,"version_name":"x"}""")))
        assertNull(QuyTacCapNhat.docAppMoi(j("""{"version_code":null}""")))
        assertEquals(AppMoi(35, "mã 35", "", null), QuyTacCapNhat.docAppMoi(j("""{"version_code":35,"version_name":" ","luc":null}""")))
        // Thẻ Hôm nay: bản mới hơn trong hai nguồn, chỉ khi mới hơn bản đang chạy và chưa "Để sau".
        val a = AppMoi(35, "a", "", null); val b = AppMoi(36, "b", "", null)
        assertEquals(b, QuyTacCapNhat.theHien(a, b, 34, 0))
        assertNull(QuyTacCapNhat.theHien(a, b, 34, 36))
        assertNull(QuyTacCapNhat.theHien(a, null, 35, 0))
        // Báo một lần mỗi bản.
        assertTrue(QuyTacCapNhat.nenBao(35, 34, 0))
        assertFalse(QuyTacCapNhat.nenBao(35, 34, 35))
        assertFalse(QuyTacCapNhat.nenBao(34, 34, 0))
        // Kiểm khi mở: sau 30 phút, hoặc khi đồng hồ bị chỉnh lùi.
        val t = 10_000_000L
        assertFalse(QuyTacCapNhat.canKiemKhiMo(t, t + QuyTacCapNhat.KIEM_KHI_MO_MS - 1))
        assertTrue(QuyTacCapNhat.canKiemKhiMo(t, t + QuyTacCapNhat.KIEM_KHI_MO_MS))
        assertTrue(QuyTacCapNhat.canKiemKhiMo(t, t - 1))
    }

    @Test fun maDatLai() {
        assertEquals(MaDatLai("123456", null, listOf("an", "binh")),
            MaDatLai.tuJson(j("""{"ma":" 123456 ","ten_dang_nhap":["an"," ","binh"]}""")))
        assertEquals(listOf("an"), MaDatLai.tuJson(j("""{"ma":"123456","ten_dang_nhap":"an"}"""))!!.tenDangNhap)
        assertNull(MaDatLai.tuJson(j("""{"ma":"12345"}""")))
        assertEquals("123 456", MaDatLai.hienThi("123456"))
        // 404 trơn = máy chủ chưa có đường này; 404 có mã lỗi riêng thì không.
        assertTrue(MaDatLai.mayChuChuaCo(404, null))
        assertTrue(MaDatLai.mayChuChuaCo(404, j("""{"loi":"khong_tim_thay"}""")))
        assertFalse(MaDatLai.mayChuChuaCo(404, j("""{"loi":"chua_co_tai_khoan_web"}""")))
        assertTrue(MaDatLai.chuaCoTaiKhoan(404, j("""{"loi":"chua_co_tai_khoan_web"}""")))
    }

    @Test fun dsMoHinh() {
        val ds = QuyTacMoHinh.doc(j("""{"ds":[{"id":"a","nhan":"A"},{"id":"a","nhan":"A2"},{"id":"x y"},{"id":"b"}],"cua_toi":"c"}"""))!!
        assertEquals(listOf("" to "Tự động", "a" to "A", "b" to "b"), ds.ds.map { it.id to it.nhan })
        // Mô hình đã chọn không còn trong danh sách: về Tự động.
        assertEquals("", ds.dangDung)
        assertEquals("a", ds.copy(cuaToi = "a").dangDung)
        assertNull(QuyTacMoHinh.doc(j("""{"ok":false,"ds":[]}""")))
        assertEquals("""{"cua_toi":"b"}""", QuyTacMoHinh.thanLuu(" b ").toString())
    }
}
