package vn.elmemex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Quy tắc mà các thao tác trên màn việc và màn thêm việc dựa vào: hàng đợi, hiện ngay, thẻ việc cá nhân. */
class ViecQuyTacTest {
    private val nay = TgVN.homNay()
    private fun viec(json: String) = Viec.tuJson(JSONObject(json))!!

    /** Thao tác qua kho hàng đợi (toJson → tuJson) giữ nguyên; bỏ hẹn gửi rõ hai khoá null. */
    @Test fun hangDoiGiuThaoTac() {
        val ds = listOf(
            ThaoTac.henNgayLam("V1", nay, "9:05"),
            ThaoTac.capNhatTienDo("V1", " Đang làm ", 150, "  ghi  "),
            ThaoTac.moi("V1", "doi_han", hanMoi = "$nay"),
            ThaoTac.moi("V1", "xong_viec_con", 2),
            ThaoTac.themViecCaNhan(ViecCaNhan.nhapTay("Việc A", nay, null), "Lan"),
        )
        for (t in ds) assertEquals(t, ThaoTac.tuJson(t.toJson()))
        assertEquals("09:05", ds[0].gioLam)
        assertEquals(99, ds[1].tienDo); assertEquals("ghi", ds[1].noiDung)
        val bo = ThaoTac.henNgayLam("V1", null, "09:00").than()
        assertTrue(bo.has("ngay_lam") && bo.isNull("ngay_lam") && bo.isNull("gio_lam"))
        val moi = ds[4].than().getJSONObject("viec")
        assertEquals("_moi", ds[4].maViec)
        assertEquals(listOf("Việc A", "Cá nhân", "CN", "$nay"), listOf("ten", "nguon", "nhom", "han").map { moi.getString(it) })
    }

    /** Thao tác chờ gửi hiện ngay trên việc (KhoThaoTac.apDung), theo thứ tự xếp. */
    @Test fun apThaoTacChoGui() {
        val v = viec("""{"ma":"V1","tt":"Quá hạn","han":"${nay.minusDays(2)}","tien_do":0,
            "viec_con":[{"stt":1,"ten":"a"},{"stt":2,"ten":"b"}]}""")
        assertEquals("Quá hạn", v.tt)
        val x = KhoThaoTac.apDung(v, listOf(ThaoTac.moi("V1", "xong_viec_con", 1), ThaoTac.moi("V2", "xong_viec")))
        assertEquals(listOf("Xong", "Chưa làm"), x.viecCon.map { it.tt })
        assertEquals(50, x.tienDo)
        val het = KhoThaoTac.apDung(x, listOf(ThaoTac.moi("V1", "xong_viec_con", 2)))
        assertEquals("Xong", het.tt)
        assertEquals("Đang làm", KhoThaoTac.apDung(het, listOf(ThaoTac.moi("V1", "bo_xong_viec_con", 1))).tt)
        assertEquals("Đang làm", KhoThaoTac.apDung(x, listOf(ThaoTac.moi("V1", "doi_han", hanMoi = "${nay.plusDays(1)}"))).tt)
        val hen = KhoThaoTac.apDung(v, listOf(ThaoTac.henNgayLam("V1", nay, "10:00"), ThaoTac.henNgayLam("V1", null, null)))
        assertEquals(null to null, hen.ngayLam to hen.gioLam)
        val ghi = KhoThaoTac.apDung(v.copy(ghiChu = "cũ"), listOf(ThaoTac.moi("V1", "ghi_chu", noiDung = " mới ")))
        assertTrue(ghi.ghiChu.startsWith("cũ\n[") && ghi.ghiChu.endsWith("] mới"))
        val mo = KhoThaoTac.apDung(v.copy(tt = "Xong", tienDo = 100, viecCon = emptyList()),
            listOf(ThaoTac.capNhatTienDo("V1", "Đang làm", 30, null)))
        assertEquals("Đang làm" to 30, mo.tt to mo.tienDo)
    }

    /** Hộp tiến độ: giá trị mặc định coi như không đổi (nút Lưu tắt). */
    @Test fun thayDoiTienDo() {
        val v = viec("""{"ma":"V1","tt":"Chưa làm","tien_do":34}""")
        assertTrue(QuyTacTienDo.thayDoi(v, "Chưa làm", QuyTacTienDo.tienDoBanDau(v), "  ").trong)
        assertEquals(30, QuyTacTienDo.tienDoBanDau(v))
        assertEquals(ThayDoiTienDo("Đang làm", 90, null), QuyTacTienDo.thayDoi(v, QuyTacTienDo.ttTuKeo(v, 95), 95, null))
        assertFalse(QuyTacTienDo.moDuoc(v.copy(tt = "Hủy")))
    }

    /** Thẻ từ câu trả lời "thư ký đọc": bỏ mục hỏng/không tên, tên lấy từ tên đọc, tối đa 10. */
    @Test fun docTheViecCaNhan() {
        val ds = ViecCaNhan.dsTuJson(JSONObject("""{"de_xuat":[5,{"ten":" "},{"ten_doc":" gọi điện","nhom":"x","gio_han":"7:05",
            "han":"2026-02-30","viec_con":[" a ",{"ten":"b"},3,""]}] }"""))
        assertEquals(1, ds.size)
        val d = ds[0]
        assertEquals(listOf("gọi điện", "CN", "07:05", null), listOf(d.ten, d.nhom, d.gioHan, d.han))
        assertEquals(3, d.dong)
        assertEquals(listOf("a", "b"), d.viecCon)
        val nhieu = JSONObject().put("de_xuat", org.json.JSONArray((1..12).map { JSONObject().put("ten", "v$it") }))
        assertEquals(10, ViecCaNhan.dsTuJson(nhieu).size)
        assertTrue(ViecCaNhan.nhapTay("  ", null, null).ten.isBlank())
    }
}
