/*
 * Exercises QuyTacHoiDap: than builds the question body and docPhanHoi maps a status plus optional
 * JSON to a KetQuaHoi. docHoiThoai and docGoiY read stored data, and gop merges local turns with
 * the server's. loi casts its result to KetQuaHoi.Loi, so a case that yields another subtype fails
 * with ClassCastException rather than with an assertion message.
 */
package vn.elmemex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hỏi đáp: thân yêu cầu, đọc phản hồi theo mã, hội thoại và gộp lượt. */
class QuyTacHoiDapTest {
    private val id = "0a1b2c3d"

    private fun loi(ma: Int, json: String?, than: String = "") =
        QuyTacHoiDap.docPhanHoi(ma, json?.let(::JSONObject), than) as KetQuaHoi.Loi

    /**
     * The question is trimmed and cut to 1000 characters and the request id to 100. A scope
     * without ma_viec and the malformed "abc" id both stay out of the body.
     */
    @Test fun thanChiGanIdVaPhamViHopLe() {
        val b = QuyTacHoiDap.than("  " + "c".repeat(1200), PhamViHoi("viec"), "abc", "y".repeat(150))
        assertEquals(1000, b.getString("cau_hoi").length)
        assertEquals(100, b.getString("id_yeu_cau").length)
        assertFalse(b.has("pham_vi")); assertFalse(b.has("hoi_thoai_id"))
        val c = QuyTacHoiDap.than("c", PhamViHoi.viec("V1"), id, "r")
        assertEquals("V1", c.getJSONObject("pham_vi").getString("ma_viec"))
        assertEquals(id, c.getString("hoi_thoai_id"))
    }

    @Test fun docPhanHoiThanhCongVaNgoaiTuyen() {
        val x = QuyTacHoiDap.docPhanHoi(200, JSONObject("""{"tra_loi":" Có ","hoi_thoai_id":"$id"}"""))
        assertEquals("Có", (x as KetQuaHoi.Xong).tl.traLoi)
        assertEquals(id, x.tl.hoiThoaiId)
        assertEquals(KetQuaHoi.NgoaiTuyen(id),
            QuyTacHoiDap.docPhanHoi(503, JSONObject("""{"loi":"may_tinh_ngoai_tuyen","hoi_thoai_id":"$id"}""")))
        // A 200 reply with a blank answer becomes a Loi with chuaGui false.
        assertFalse(loi(200, """{"tra_loi":" "}""").chuaGui)
    }

    /**
     * chuaGui is true for -1, 429, 503 and a 200 without JSON, and false for 400 and 401.
     * Unrecognised loi codes are appended in parentheses, and 502 adds the trimmed chi_tiet.
     */
    @Test fun docPhanHoiLoiTheoMa() {
        assertTrue(loi(-1, null, "Read timed out").thongDiep.startsWith("Thư ký trả lời quá lâu"))
        assertTrue(loi(-1, null).chuaGui)
        val cu = loi(400, """{"loi":"hoi_thoai_id_khong_hop_le","hoi_thoai_id":"$id"}""")
        // A rejected conversation id sets quenCuocHoi and drops the id from the result.
        assertTrue(cu.quenCuocHoi); assertNull(cu.hoiThoaiId); assertFalse(cu.chuaGui)
        assertEquals("Câu hỏi quá dài (tối đa 1000 ký tự).", loi(400, """{"loi":"cau_hoi_qua_dai"}""").thongDiep)
        assertTrue(loi(400, """{"loi":"thieu_viec"}""").thongDiep.contains("(thieu_viec)"))
        assertTrue(loi(404, """{"loi":"khong_co_lich"}""").thongDiep.contains("(khong_co_lich)"))
        assertTrue(loi(404, null).thongDiep.startsWith("Máy chủ chưa có chức năng"))
        assertTrue(loi(429, """{"loi":"dang_ban"}""").chuaGui)
        assertEquals("Thư ký (AI) đang lỗi hoặc trả lời quá lâu — bấm Gửi lại. (hết giờ)",
            loi(502, """{"chi_tiet":" hết giờ "}""").thongDiep)
        assertTrue(loi(503, null).chuaGui)
        assertFalse(loi(401, null).chuaGui)
        assertEquals("Thư ký báo lỗi: lo", loi(200, """{"loi":"lo"}""").thongDiep)
        assertTrue(loi(200, null).chuaGui)
    }

    /**
     * A malformed id gives null and blank questions are dropped. A xong turn without an answer
     * becomes loi, and an unknown state with an answer becomes xong. Suggestions are trimmed, with
     * blanks, non-strings and repeats removed.
     */
    @Test fun hoiThoaiVaGoiY() {
        assertNull(QuyTacHoiDap.docHoiThoai(JSONObject("""{"hoi_thoai":{"id":"xyz"}}""")))
        val ht = QuyTacHoiDap.docHoiThoai(JSONObject("""{"hoi_thoai":{"id":"$id","pham_vi":"tuan",
            "luot":[{"cau_hoi":"A","trang_thai":"xong"},{"cau_hoi":" "},{"cau_hoi":"B","trang_thai":"la","tra_loi":"x"}]}}"""))!!
        assertEquals("tuan", ht.phamVi?.loai)
        assertEquals(listOf("A" to "loi", "B" to "xong"), ht.luot.map { it.cauHoi to it.trangThai })
        assertEquals(listOf("a", "b"), QuyTacHoiDap.docGoiY(JSONObject("""{"goi_y":[" a ","a","",3,"b"]}""")))
    }

    /**
     * Turns pair up by question text. A keeps its local answer despite the server's cho. B takes
     * the server's state and answer but keeps its own id, time and docTraLoi. C, finished locally
     * but missing on the server, is dropped, and the failed D stays.
     */
    @Test fun gopLuotCucBoVaMayChu() {
        val cuc = listOf(
            LuotHoi("r1", "A", 5, "xong", traLoi = "cũ"),
            LuotHoi("r2", "B", 6, "dang_gui", docTraLoi = true),
            LuotHoi("r3", "C", 7, "xong"),
            LuotHoi("r4", "D", 8, "loi"))
        val may = listOf(LuotHoi("", "A", 0, "cho"), LuotHoi("", "B", 0, "xong", traLoi = "mới"))
        val g = QuyTacHoiDap.gop(cuc, may)
        assertEquals(listOf("A", "B", "D"), g.map { it.cauHoi })
        assertEquals("cũ", g[0].traLoi)
        assertEquals(LuotHoi("r2", "B", 6, "xong", traLoi = "mới", docTraLoi = true), g[1])
    }
}
