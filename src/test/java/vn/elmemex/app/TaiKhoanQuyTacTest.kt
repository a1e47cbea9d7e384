/*
 * Exercises the rules behind the channel and the computer chip. QuyTacKenh routes each TinKenh to
 * an XuLyTin case by kind and by age against bayGio, reads the polling reply, and moves the moc.
 * QuyTacMayTinh reads the user's machines and turns them, plus a pending count, into a Chip. tin
 * fixes the sender and sets the send time, so the routing cases vary only kind, payload and age.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Luật mà kênh (KenhAWord) và chip máy tính dựa vào: định tuyến tin theo loại và tuổi, mốc, mức chip. */
class TaiKhoanQuyTacTest {
    /**
     * bayGio is in epoch milliseconds, since tin subtracts minutes of 60 000 ms from it.
     */
    private val bayGio = TgVN.docIso("2026-03-10T09:00:00+07:00")!!
    private val phut = 60_000L

    private fun tin(loai: String, nd: String, truocPhut: Long = 0, id: Long = 1) = TinKenh.tuJson(JSONObject()
        .put("id", id).put("luc", java.time.Instant.ofEpochMilli(bayGio - truocPhut * phut).toString())
        .put("tu", JSONObject().put("id", 1).put("loai", "tram").put("ten", "Máy trạm")).put("loai", loai).put("noi_dung", JSONObject(nd)))!!

    /**
     * Passing the same bayGio makes each message exactly truocPhut minutes old.
     */
    private fun xl(loai: String, nd: String, truocPhut: Long = 0) = QuyTacKenh.dinhTuyen(tin(loai, nd, truocPhut), bayGio)

    @Test fun dinhTuyenTinKenhTheoLoaiVaTuoi() {
        assertEquals(XuLyTin.DocTo("Họp lúc 14 giờ", "V102", false), xl("doc_to", """{"cau":" Họp lúc 14 giờ ","ma_viec":"V102"}"""))
        // Trễ quá 10 phút: vẫn báo nhưng đánh dấu trễ (không đọc to); quá 1 ngày: bỏ.
        assertEquals(true, (xl("doc_to", """{"cau":"Họp"}""", 11) as XuLyTin.DocTo).tre)
        // Exactly ten minutes is still on time, and a blank sentence is dropped.
        assertEquals(false, (xl("doc_to", """{"cau":"Họp"}""", 10) as XuLyTin.DocTo).tre)
        assertTrue(xl("doc_to", """{"cau":"Họp"}""", 24 * 60 + 1) is XuLyTin.BoQua)
        assertTrue(xl("doc_to", """{"cau":"  "}""") is XuLyTin.BoQua)
        // Trả lời muộn mang id hội thoại; id sai dạng thì bỏ id.
        assertEquals("0a1b2c3d4e", (xl("thong_bao", """{"noi_dung":"Đã tìm thấy","hoi_thoai_id":"0a1b2c3d4e"}""") as XuLyTin.ThongBao).hoiThoaiId)
        // Ten hex characters pass as hoiThoaiId. Without a title, the sender's name is used, and
        // blank content is dropped.
        assertEquals(null, (xl("thong_bao", """{"noi_dung":"Đã tìm thấy","hoi_thoai_id":"abc"}""") as XuLyTin.ThongBao).hoiThoaiId)
        assertEquals("Tin từ Máy trạm", (xl("thong_bao", """{"noi_dung":"x"}""") as XuLyTin.ThongBao).tieuDe)
        assertTrue(xl("thong_bao", """{"noi_dung":" "}""") is XuLyTin.BoQua)
        // Báo bản mới cần mã bản.
        assertEquals(XuLyTin.CapNhatApp(36, "0.8.13", "Sửa lỗi"),
            xl("thong_bao", """{"cap_nhat_app":{"version_code":36,"version_name":"0.8.13","ghi_chu":"Sửa lỗi"}}"""))
        // An update notice without version_code is ignored.
        assertTrue(xl("thong_bao", """{"cap_nhat_app":{"version_name":"0.8.13"}}""") is XuLyTin.BoQua)
        // Xin xác nhận: cần mô tả, còn hạn.
        assertEquals("xn9", (xl("xin_xac_nhan", """{"id":"xn9","mo_ta":"Gửi?"}""") as XuLyTin.XinXacNhan).yeuCau.id)
        // A xin_xac_nhan needs mo_ta and is dropped once het_han falls before bayGio.
        assertTrue(xl("xin_xac_nhan", """{"id":"xn9"}""") is XuLyTin.BoQua)
        assertTrue(xl("xin_xac_nhan", """{"id":"xn9","mo_ta":"Gửi?","het_han":"2026-03-10T08:59:00+07:00"}""") is XuLyTin.BoQua)
        assertEquals(XuLyTin.GoiYTuan("2026-03-16"), xl("goi_y_tuan", """{"tu":" 2026-03-16 "}"""))
        // A numeric lenh_id becomes a string, and quet_ngay and unknown kinds are ignored.
        assertEquals(XuLyTin.LenhDoi("42", "xong"), xl("trang_thai_lenh", """{"lenh_id":42,"trang_thai":"xong"}"""))
        assertTrue(xl("trang_thai_lenh", """{"trang_thai":"xong"}""") is XuLyTin.BoQua)
        assertTrue(xl("quet_ngay", "{}") is XuLyTin.BoQua)
        assertTrue(xl("loai_la", "{}") is XuLyTin.BoQua)
    }

    /**
     * Messages come back sorted by id, with non-objects and id 0 removed. A negative cho_lai reads
     * as 0 and a missing moc as -1. mocMoi keeps the larger of the old moc and the highest id, and
     * -1 does not count as the server moving back.
     */
    @Test fun phongBiChoVaMocKenh() {
        val kq = QuyTacKenh.docCho(JSONObject().put("moc", 9).put("cho_lai", -5).put("tin", JSONArray()
            .put(JSONObject().put("id", 7).put("loai", "doc_to")).put("x").put(JSONObject().put("id", 0)).put(JSONObject().put("id", 3))))
        assertEquals(listOf(3L, 7L), kq.tin.map { it.id })
        assertEquals(9L, kq.moc)
        assertEquals(0L, kq.choLai)
        assertEquals(-1L, QuyTacKenh.docCho(JSONObject()).moc)
        assertEquals(7L, QuyTacKenh.mocMoi(5, kq.tin))
        assertEquals(12L, QuyTacKenh.mocMoi(12, kq.tin))
        assertTrue(QuyTacKenh.mayChuLuiMoc(12, 9))
        assertFalse(QuyTacKenh.mayChuLuiMoc(12, -1))
    }

    /**
     * Machine names come from ten_may or ten, and mayRieng keeps only the rieng aword machine with
     * a hex may_id, not XYZ. soCho counts non-blank queue entries. With no machine marked online
     * the chip is TAT, and the waiting count shows in brackets only above 1.
     */
    @Test fun chipMayTinhTheoUuTien() {
        val j = JSONObject("""{"may":[{"id":1,"ten_may":"Trạm","loai":"tram","truc_tuyen":false},"hỏng",
            {"id":2,"ten_may":"Laptop","loai":"aword","truc_tuyen":false,"che_do_viec":"rieng","may_id":"0f1e2d3c4b5a"},
            {"id":3,"ten":"Máy B","loai":"aword","che_do_viec":"rieng","may_id":"XYZ"}],"hoat_dong":{"hang_cho":[{"mo_ta":""},{"mo_ta":"Soạn"}]}}""")
        val tt = QuyTacMayTinh.docMayTinhCuaToi(j)!!
        assertEquals(listOf("Trạm", "Laptop", "Máy B"), tt.may.map { it.ten })
        assertEquals(listOf("0f1e2d3c4b5a"), QuyTacMayTinh.mayRieng(tt).map { it.mayId })
        assertEquals(1, tt.soCho)
        assertEquals(QuyTacMayTinh.Chip(QuyTacMayTinh.Muc.TAT, "PC: Tắt", false), QuyTacMayTinh.chip(tt, 0))
        assertEquals("Đang chờ anh xác nhận (2)", QuyTacMayTinh.chip(tt, 2).chu)
        assertEquals("Đang chờ anh xác nhận", QuyTacMayTinh.chip(tt, 1).chu)
        assertEquals("PC: chưa rõ", QuyTacMayTinh.chip(null, 0).chu)
        assertEquals("Chưa kết nối máy tính", QuyTacMayTinh.chip(tt.copy(may = emptyList()), 0).chu)
        // Tin hoạt động của trạm: đang làm → chip bận (quay), trạm coi như trực tuyến; hien_tai null xoá việc đang làm.
        val ban = QuyTacMayTinh.apTin(tt, JSONObject("""{"hien_tai":{"mo_ta":"Quét iOffice"},"so_cho":-3}"""))
        // A hien_tai gives BAN with spinning and marks the station online, and a negative so_cho
        // reads as 0. A null hien_tai drops back to CHAY.
        assertEquals(QuyTacMayTinh.Chip(QuyTacMayTinh.Muc.BAN, "Đang: Quét iOffice", true), QuyTacMayTinh.chip(ban, 0))
        assertTrue(ban.tramTrucTuyen)
        assertEquals(0, ban.soCho)
        assertEquals(QuyTacMayTinh.Muc.CHAY, QuyTacMayTinh.chip(QuyTacMayTinh.apTin(ban, JSONObject("""{"hien_tai":null}""")), 0).muc)
        // A reply with ok false gives null.
        assertFalse(QuyTacMayTinh.docMayTinhCuaToi(JSONObject("""{"ok":false,"may":[]}""")) != null)
    }
}
