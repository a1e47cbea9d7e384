/*
 * Exercises QuyTacTuanMoi: reading the weekly suggestion, checking and building the reviewed list
 * of at most 12 tasks, keeping a draft tied to the suggestion's time, and composing the spoken and
 * summary sentences. Most tests start from goiY. dong makes n chosen rows with ids id1 to idn,
 * named Việc 1 to Việc n.
 */
package vn.elmemex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tuần mới: đọc gợi ý, duyệt tối đa 12 việc, bản nháp theo gợi ý, câu đọc to. */
class QuyTacTuanMoiTest {
    private val goiY = QuyTacTuanMoi.docGoiY(JSONObject("""{
        "luc":"2026-03-06T08:00:00+07:00",
        "tuan_moi":{"tu":"2026-03-09","den":"2026-03-15","so_tuan_hc":11},
        "tuan_cu":{"tu":"2026-03-02","so_tuan_hc":10},
        "ung_vien":[
          {"id":"a","ten_goi_y":"Soạn kế hoạch.","chon":true,"uu_tien":9},
          {"id":"b","ten":"Họp giao ban","chon":false},
          {"id":"a","ten":"trùng id"},
          {"id":"","ten":"không id"}],
        "cau_hoi":[{"cau":"Có họp không?"},{"cau":" "},{"id":"x","cau":"Ai đi công tác;"}],
        "tong_ket":{"ppc":{"ke_hoach":4,"xong":3,"ty_le":0.75}}}"""))!!

    private fun dong(n: Int) = (1..n).map { DongNhiemVu("id$it", "Việc $it", true) }

    /**
     * A repeated id and an empty id are dropped, and a uu_tien of 9 comes back as 3. ten fills in
     * where ten_goi_y is absent, and the question without an id is given q1.
     */
    @Test fun docGoiYBoUngVienTrungVaThieuId() {
        assertEquals(listOf("a", "b"), goiY.ungVien.map { it.id })
        assertEquals(3, goiY.ungVien[0].uuTien)
        assertEquals("Họp giao ban", goiY.ungVien[1].tenGoiY)
        assertEquals(listOf("q1", "x"), goiY.cauHoi.map { it.id })
        assertNull(QuyTacTuanMoi.docGoiY(JSONObject("""{"tuan_moi":{"tu":" "}}""")))
    }

    /**
     * The body keeps only the first 12 rows and trims names, cutting them to 300 characters. A
     * null id is written as JSON null. yeuCauLenh gives one line before the 12 task lines.
     */
    @Test fun duyetToiDaMuoiHaiViec() {
        assertEquals("Chưa chọn việc nào", QuyTacTuanMoi.kiemDuyet(listOf(DongNhiemVu(null, "  ", true))))
        assertNull(QuyTacTuanMoi.kiemDuyet(dong(12)))
        assertEquals("Tối đa 12 việc — bỏ chọn bớt 3 việc", QuyTacTuanMoi.kiemDuyet(dong(15)))
        val than = QuyTacTuanMoi.thanDuyet("2026-03-09", dong(15) + DongNhiemVu(null, "x".repeat(400), true))
        assertEquals(12, than.getJSONArray("dong").length())
        val dai = QuyTacTuanMoi.thanDuyet("t", listOf(DongNhiemVu(null, " " + "x".repeat(400), true)))
        val d0 = dai.getJSONArray("dong").getJSONObject(0)
        assertEquals(300, d0.getString("ten").length)
        assertTrue(d0.isNull("id"))
        assertEquals(12, QuyTacTuanMoi.yeuCauLenh(goiY, dong(15)).lines().size - 1)
    }

    /**
     * A draft saved with the suggestion's luc is shown as saved. A draft saved with another time
     * is ignored, and the suggestion's own choices come back.
     */
    @Test fun banNhapChiDungChoDungGoiY() {
        val ds = listOf(DongNhiemVu("b", "Họp giao ban", true), DongNhiemVu(null, "Việc thêm", false))
        val luu = QuyTacTuanMoi.luuTamJson(goiY.luc, ds)
        val p = PhanHoiGoiYTuan("2026-03-09", goiY.luc, "", goiY, null)
        assertEquals(ds, QuyTacTuanMoi.danhSachHien(p, luu))
        val cu = QuyTacTuanMoi.luuTamJson("2026-02-27T08:00:00+07:00", ds)
        assertEquals(listOf("a" to true, "b" to false), QuyTacTuanMoi.danhSachHien(p, cu).map { it.id to it.chon })
    }

    /**
     * Approved rows come first and chosen, followed by the remaining candidates unchosen. Blank
     * rows are dropped, and a ban with no rows left reads as null.
     */
    @Test fun banDuyetDungTruocUngVienConLai() {
        val bd = QuyTacTuanMoi.docBanDuyet(JSONObject("""{"dong":[{"id":"b","ten":"Họp"},{"ten":" "}],
            "luc":"x","boi":{"loai":"tp"}}"""))!!
        assertEquals("tp", bd.boi)
        val ds = QuyTacTuanMoi.danhSachBanDau(goiY, bd)
        assertEquals(listOf("b" to true, "a" to false), ds.map { it.id to it.chon })
        assertNull(QuyTacTuanMoi.docBanDuyet(JSONObject("""{"dong":[{"ten":""}]}""")))
    }

    /**
     * Only chosen rows count, 13 here. The first twelve get spoken ordinals and the thirteenth a
     * plain number. A final period is not doubled, a trailing semicolon is dropped, and the ppc
     * ratio is read as a whole percent.
     */
    @Test fun cauDocTo() {
        val chon = listOf(DongNhiemVu("a", "Soạn kế hoạch.", true), DongNhiemVu("b", "Bỏ", false)) + dong(12)
        val cau = QuyTacTuanMoi.cauDocTo(goiY, chon)
        assertTrue(cau.startsWith("Gợi ý nhiệm vụ tuần 11, 13 việc. Một: Soạn kế hoạch. Hai: Việc 1."))
        assertTrue(cau.contains("Mười hai: Việc 11. Việc 13: Việc 12."))
        assertTrue(cau.endsWith("Có 2 câu hỏi cần trả lời: Có họp không?. Ai đi công tác. " +
            "Tuần 10 xong 3 trên 4 việc, tỷ lệ hoàn thành kế hoạch 75 phần trăm."))
        assertEquals("Gợi ý nhiệm vụ tuần 11: chưa chọn việc nào.", QuyTacTuanMoi.cauDocTo(goiY.copy(cauHoi = emptyList(),
            tongKet = null), emptyList()))
    }

    /**
     * Without tuanCu, the range is the seven days before tuanMoi starts. id_yeu_cau is the same
     * for the same inputs and changes with the task list.
     */
    @Test fun cauTongKetLuiBayNgayKhiKhongCoTuanCu() {
        assertEquals("Tổng kết tuần 10 (02.03–08.03.2026) gửi lãnh đạo phòng.",
            QuyTacTuanMoi.cauTongKet(goiY.copy(tuanCu = null, tuanMoi = goiY.tuanMoi.copy(soTuanHc = null))))
        val a = QuyTacTuanMoi.thanLenhKeHoach(goiY, dong(2))
        assertEquals(a.getString("id_yeu_cau"), QuyTacTuanMoi.thanLenhKeHoach(goiY, dong(2)).getString("id_yeu_cau"))
        assertTrue(a.getString("id_yeu_cau") != QuyTacTuanMoi.thanLenhKeHoach(goiY, dong(3)).getString("id_yeu_cau"))
    }
}
