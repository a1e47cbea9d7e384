/*
 * Exercises QuyTacMauLenh: reading a BoMau and quick questions, classing a fetch result, building
 * the groups to show, inserting a template into the text box, and checking a user's own sentence
 * before saving. mau gives each template the same id and label, so an assertion on ids also pins
 * the labels.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mẫu lệnh: đọc bộ mẫu, hỏi nhanh, danh mục hiện, chèn vào ô gõ, lưu câu của tôi. */
class QuyTacMauLenhTest {
    private fun mau(id: String, cau: String, canViec: Boolean = false) = MauLenh(id, id, cau, null, canViec)

    /**
     * An unnamed group becomes Mẫu 1, and blank templates and empty groups are dropped. The
     * numeric id 7.9 reads as "7", an unknown loai_ket_qua reads as null, and the label comes from
     * the sentence.
     */
    @Test fun docPhanHoiBoMau() {
        val bo = QuyTacMauLenh.docPhanHoi(JSONObject("""{
            "nhom":[{"ten":"","mau":[{"cau":" "},{"id":7.9,"cau":"Soạn …","loai_ket_qua":"khong_co"}]},
                    {"ten":"Rỗng","mau":[]}],
            "cua_toi":[{"cau":"Của máy","id":"may_1"},{"cau":"Không id"}],
            "hoi_nhanh":[]}"""))!!
        assertEquals(1, bo.nhom.size)
        assertEquals("Mẫu 1", bo.nhom[0].ten)
        val m = bo.nhom[0].mau.single()
        assertEquals("7", m.id); assertNull(m.loai); assertEquals("Soạn …", m.nhan)
        assertEquals(listOf(true, false), bo.cuaToi.map { it.chiTrenMay })
        // A cua_toi entry without an id gets one from its 1-based position, and only the may_1
        // entry is marked chiTrenMay.
        assertEquals("toi_2", bo.cuaToi[1].id)
        assertEquals(QuyTacMauLenh.HOI_NHANH_DUNG_SAN, bo.hoiNhanh)
        assertNull(QuyTacMauLenh.docPhanHoi(JSONObject("""{"ok":false,"nhom":[]}""")))
        assertNull(QuyTacMauLenh.docPhanHoi(JSONObject("""{"cua_toi":[]}""")))
    }

    /**
     * Strings with a {…} placeholder, can_viec entries, numbers and empty strings are left out.
     * The first string gets a shorter label than its sentence.
     */
    @Test fun hoiNhanhBoCauConBienVaCauCanViec() {
        val ds = QuyTacMauLenh.docHoiNhanh(JSONArray("""["Hôm nay tôi cần làm gì trước?", "Việc {ma_viec}?",
            {"cau_hoi":"Hỏi A"}, {"nhan":"B","cau":"Hỏi B","can_viec":true}, 5, ""]"""))
        assertEquals(listOf(CauHoiNhanh("Hôm nay làm gì trước?", "Hôm nay tôi cần làm gì trước?"),
            CauHoiNhanh("Hỏi A", "Hỏi A")), ds)
    }

    @Test fun phanLoaiKetQuaTai() {
        assertEquals(QuyTacMauLenh.KieuTai.CHUA_HO_TRO, QuyTacMauLenh.phanLoai(404, false, "<html>").first)
        assertEquals(QuyTacMauLenh.KieuTai.LOI, QuyTacMauLenh.phanLoai(404, false, """{"loi":"khong_co_viec"}""").first)
        assertEquals(QuyTacMauLenh.KieuTai.LOI, QuyTacMauLenh.phanLoai(200, true, "hỏng").first)
        assertEquals(QuyTacMauLenh.KieuTai.DUOC, QuyTacMauLenh.phanLoai(200, true, """{"nhom":[]}""").first)
    }

    /**
     * Without a task, NHOM_CUA_TOI comes first, holding the server's sentence plus the local ones
     * whose trimmed text is new, and canViec templates are hidden. With a task and no canViec
     * template in the set, extra groups made only of canViec templates follow the first group.
     */
    @Test fun nhomHienTheoCoViec() {
        val bo = BoMau(listOf(NhomMau("G", listOf(mau("a", "A"), mau("b", "B", canViec = true)))),
            listOf(mau("t", "Câu T")), emptyList(), true)
        val khong = QuyTacMauLenh.nhomHien(bo, false, listOf(mau("may_1", " Câu T "), mau("may_2", "Câu M")))
        assertEquals(listOf(QuyTacMauLenh.NHOM_CUA_TOI, "G"), khong.map { it.ten })
        assertEquals(listOf("t", "may_2"), khong[0].mau.map { it.id })
        assertEquals(listOf("a"), khong[1].mau.map { it.id })
        assertEquals(listOf("a", "b"), QuyTacMauLenh.nhomHien(bo, true)[1].mau.map { it.id })
        val khongCanViec = bo.copy(nhom = listOf(NhomMau("G", listOf(mau("a", "A")))), cuaToi = emptyList())
        val co = QuyTacMauLenh.nhomHien(khongCanViec, true)
        assertTrue(co.size > 1)
        assertTrue(co.drop(1).all { g -> g.mau.all { it.canViec } })
    }

    /**
     * A blank box takes the template with the ellipsis selected (5 to 6). A box holding only an
     * earlier inserted sentence is replaced. Any other text gets the template and a newline in
     * front, with the cursor at 7, the end of "Báo cáo".
     */
    @Test fun dienVaoOGo() {
        val m = mau("m", "Soạn … gửi")
        assertEquals(QuyTacMauLenh.DienVao("Soạn … gửi", 5, 6), QuyTacMauLenh.dienVao("  ", m, emptyList()))
        assertEquals("Soạn … gửi", QuyTacMauLenh.dienVao(" Câu cũ ", m, listOf("Câu cũ")).chu)
        assertEquals(QuyTacMauLenh.DienVao("Báo cáo\nđang gõ", 7, 7),
            QuyTacMauLenh.dienVao("đang gõ", mau("b", "Báo cáo"), listOf("Khác")))
    }

    /**
     * Labels collapse whitespace, stop at a space before the 40-character limit and add an
     * ellipsis. A text without spaces is cut hard to 39 characters plus the ellipsis.
     */
    @Test fun nhanVaKiemLuu() {
        assertEquals("a b", QuyTacMauLenh.nhanTuCau(" a \n b "))
        val dai = "Soạn báo cáo tổng kết năm học của phòng, gửi ngay cho Sở"
        assertEquals("Soạn báo cáo tổng kết năm học của…", QuyTacMauLenh.nhanTuCau(dai))
        assertEquals("x".repeat(39) + "…", QuyTacMauLenh.nhanTuCau("x".repeat(45)))
        assertEquals("Gõ câu lệnh vào ô trước rồi mới lưu", QuyTacMauLenh.kiemLuu("", " abc ", 25))
        assertEquals("Đặt tên ngắn cho câu lệnh", QuyTacMauLenh.kiemLuu(" ", "abcd", 0))
        assertEquals("Tên dài quá 40 ký tự", QuyTacMauLenh.kiemLuu("n".repeat(41), "abcd", 0))
        assertEquals("Đã đủ 20 câu — nhấn giữ một câu cũ để xóa rồi lưu", QuyTacMauLenh.kiemLuu("n", "abcd", 20))
        assertNull(QuyTacMauLenh.kiemLuu("n", "abcd", 19))
        assertFalse(QuyTacMauLenh.thanLuu(" n ", " c ", "khong_co").has("loai_ket_qua"))
        // conHan is true only while now minus start stays below DEM_MS. It is false when now is
        // before start or when start is 0.
        assertTrue(QuyTacMauLenh.conHan(1000, 1000 + QuyTacMauLenh.DEM_MS - 1))
        assertFalse(QuyTacMauLenh.conHan(1000, 1000 + QuyTacMauLenh.DEM_MS))
        assertFalse(QuyTacMauLenh.conHan(1000, 999))
        assertFalse(QuyTacMauLenh.conHan(0, 1))
    }
}
