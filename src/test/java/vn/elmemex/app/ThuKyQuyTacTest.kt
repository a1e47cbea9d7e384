/*
 * Plain JUnit tests, with no Android runner, for pure rules: answers to the assistant's questions,
 * memory notes, the assistant's memory, command intent and date parsing, command lookup, and
 * command request bodies. Every date-dependent rule gets the fixed day nay, so results do not
 * depend on the clock. q builds one question fixture with id "h1" for task "V1", and most answer
 * cases are traced through QuyTacThuKy.thaoTacTraLoi.
 */
package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.elmemex.app.PhanTichLenh.YDinh

/** Quy tắc thuần của Thư ký (câu hỏi, ghi nhớ, bộ nhớ) và nhận diện câu lệnh. */
class ThuKyQuyTacTest {
    /**
     * Relative dates below follow from this Wednesday; for example "thứ tư" gives 2025-06-11, the
     * next Wednesday, not today.
     */
    private val nay = LocalDate.of(2025, 6, 4) // thứ Tư

    /**
     * The option passed to thaoTacTraLoi need not be in the question's own list; tl builds the
     * question from that same option by default.
     */
    private fun q(vararg lc: LuaChonHoi, thuMuc: String? = null) = CauHoiThuKy("h1", "V1", "qua_han", "Dời hạn?", lc.toList(), thuMuc)

    @Test fun traLoiCauHoiThanhThaoTac() {
        fun tl(lc: LuaChonHoi, han: LocalDate? = null, cau: CauHoiThuKy = q(lc)) = QuyTacThuKy.thaoTacTraLoi(cau, lc, han)
        assertEquals(TraLoiCauHoi("doi_han", hanMoi = "2025-06-10"), tl(LuaChonHoi("doi_han", "Dời"), LocalDate.of(2025, 6, 10)))
        // An option that needs extra data yields null when the data is missing: doi_han without a
        // date, gop without maGiu.
        assertNull(tl(LuaChonHoi("doi_han", "Dời")))
        assertNull(tl(LuaChonHoi("gop", "Gộp")))
        assertEquals(TraLoiCauHoi("gop_viec", noiDung = "V2"), tl(LuaChonHoi("gop", "Gộp", maGiu = "V2")))
        // A "soan" option with no yeuCau uses the question text as the content.
        assertEquals("Dời hạn?", tl(LuaChonHoi("soan", "Soạn"))!!.noiDung)
        // "khong_lien_quan" on a question tied to a folder becomes bo_qua_thu_muc for that folder
        // and is kept in memory, while "de_sau" becomes bo_qua_hoi keyed by the question id.
        val boQua = tl(LuaChonHoi("khong_lien_quan", "Không liên quan"), cau = q(thuMuc = "D:/VB"))!!
        assertEquals(TraLoiCauHoi("bo_qua_thu_muc", noiDung = "D:/VB", boNho = true), boQua)
        assertEquals(TraLoiCauHoi("bo_qua_hoi", noiDung = "h1", boNho = true), tl(LuaChonHoi("de_sau", "Để sau")))
        // Lệnh cho máy tính gửi ngay; thao tác sinh ra mang id câu hỏi.
        val soan = tl(LuaChonHoi("soan", "Soạn", yeuCau = " Soạn tờ trình "))!!
        assertTrue(QuyTacThuKy.laLenhMayTinh(soan))
        // Wrapping a remembered answer gives an operation of type "bo_nho" whose body carries
        // hoi_id, and docThanBoNho reads back the kind and the id.
        val t = ThaoTac.traLoiHoi(q(), TraLoiCauHoi("bo_qua_hoi", noiDung = "h1", boNho = true))
        assertEquals("bo_nho", t.loai)
        assertEquals("bo_qua_hoi" to "h1", QuyTacThuKy.docThanBoNho(t))
        assertEquals("h1", t.thanBoNho()!!.getString("hoi_id"))
    }

    @Test fun locCauHoiVaHanDienSan() {
        // c has a 130-character id and gets a pending xong_viec reply in cho.
        val a = q(LuaChonHoi("xong", "Xong")); val b = a.copy(id = "h2"); val c = a.copy(id = "x".repeat(130))
        val cho = ThaoTac.traLoiHoi(c, TraLoiCauHoi("xong_viec"))
        // a is dropped because "h1" is already answered, and c because a pending operation exists
        // for it, so only b remains.
        assertEquals(listOf(b), QuyTacThuKy.locCauHoi(listOf(a, b, c), setOf("h1"), listOf(cho)))
        // A suggested date of 2025-06-01, already past, is replaced by 2025-06-11, seven days
        // after nay; the future suggestion of 2025-06-06 is kept as is.
        assertEquals(LocalDate.of(2025, 6, 11), QuyTacThuKy.hanDienSan(LuaChonHoi("doi_han", "", hanGoiY = "2025-06-01"), nay))
        assertEquals(LocalDate.of(2025, 6, 6), QuyTacThuKy.hanDienSan(LuaChonHoi("doi_han", "", hanGoiY = "2025-06-06"), nay))
        // Only today's count produces a warning: yesterday's 5 and tomorrow's 0 give none.
        assertEquals(listOf("Hôm nay dồn 3 việc đến hạn"),
            QuyTacThuKy.canhBaoNgayNang(listOf(NgayNang(nay, 3), NgayNang(nay.minusDays(1), 5), NgayNang(nay.plusDays(1), 0)), nay))
    }

    @Test fun ghiNhoVaBoNho() {
        // The "nhớ" prefix matches in any case, with spaces around the colon, and the rest is
        // trimmed; a bare "Nhớ:" gives "" rather than null.
        assertEquals("Ký thừa lệnh", QuyTacThuKy.tachGhiNho("  nhớ : Ký thừa lệnh "))
        assertEquals("", QuyTacThuKy.tachGhiNho("Nhớ:"))
        // The prefix must start the text; "nhớ:" in mid-sentence is not a note.
        assertNull(QuyTacThuKy.tachGhiNho("Họp lúc 9h, nhớ: mang hồ sơ"))
        assertEquals("Chưa có điều cần nhớ", QuyTacThuKy.kiemGhiNho(" "))
        // 501 characters go over the limit, and the message names 500.
        assertTrue(QuyTacThuKy.kiemGhiNho("x".repeat(501))!!.contains("500"))
        // ghi_nho mixes plain strings and objects; " A " is trimmed and the empty string is
        // dropped.
        val trong = JSONObject().put("ghi_nho", JSONArray().put(" A ").put(JSONObject().put("noi_dung", "B").put("cho_may_tinh", true)).put(""))
            .put("tom_tat", "T")
        // Cả phản hồi /api/bo-nho lẫn khối bo_nho (bản cất sau khi ghi) đều đọc được.
        for (o in listOf(JSONObject().put("ok", true).put("bo_nho", trong), trong)) {
            val bn = QuyTacThuKy.docBoNho(o)!!
            assertEquals(listOf("A", "B"), bn.ghiNho.map { it.noiDung })
            assertTrue(bn.ghiNho[1].choMayTinh)
        }
        // Without a bo_nho block or ghi_nho the result is null.
        assertNull(QuyTacThuKy.docBoNho(JSONObject().put("ok", true)))
        // nayMs is 864,000,000 ms; k1 to k305 lie 1 to 305 seconds before it and "cu" lies at 0.
        val nayMs = 10L * 24 * 3_600_000
        val m = (1..305).associate { "k$it" to nayMs - it * 1000L } + ("cu" to 0L)
        val don = QuyTacThuKy.donDaTraLoi(m, nayMs)
        // The result keeps 300 entries, including the newest k1 but neither k301 nor "cu".
        assertEquals(300, don.size)
        assertTrue("k1" in don && "k301" !in don && "cu" !in don)
    }

    @Test fun nhanDienYDinh() {
        fun y(cau: String) = PhanTichLenh.phanTich(cau, nay)
        assertEquals(YDinh.HOM_NAY, y("Thư ký ơi hôm nay có việc gì không").yDinh)
        // Extra content after "hôm nay có việc gì" turns the daily news intent into KHAC.
        assertEquals(YDinh.KHAC, y("hôm nay có việc gì về báo cáo quý").yDinh)
        assertEquals(YDinh.TUAN_NAY, y("tuần này còn việc gì").yDinh)
        // tenViec is lowercased without diacritics, and "việc", "rồi" and "đã xong" are stripped;
        // "hôm nay xong" names no task and gives KHAC.
        assertEquals(YDinh.XONG_VIEC to "bao cao quy", y("xong việc báo cáo quý rồi").let { it.yDinh to it.tenViec })
        assertEquals(YDinh.XONG_VIEC to "bao cao quy", y("báo cáo quý đã xong").let { it.yDinh to it.tenViec })
        assertEquals(YDinh.KHAC, y("hôm nay xong").yDinh)
        y("dời việc họp giao ban sang thứ sáu tuần sau").let {
            // "thứ sáu tuần sau" from Wednesday 2025-06-04 is 2025-06-13, the Friday of the
            // following week.
            assertEquals(YDinh.DOI_VIEC, it.yDinh); assertEquals("hop giao ban", it.tenViec); assertEquals(LocalDate.of(2025, 6, 13), it.ngay)
        }
        // Without "việc", "chuyển … sang" is not a move; without a date, a move is KHAC as well.
        assertEquals(YDinh.KHAC, y("chuyển đổi số sang năm sau").yDinh)
        assertEquals(YDinh.KHAC, y("dời việc họp giao ban").yDinh)
        y("Hãy xử lý văn bản số 45 / UBND-VP: soạn Công văn trả lời nhé.").let {
            // "số 45 / UBND-VP" becomes "45/UBND-VP", the request is capitalised and the trailing
            // "nhé." is dropped.
            assertEquals(YDinh.XU_LY_VB, it.yDinh); assertEquals("45/UBND-VP", it.soVb); assertEquals("Soạn Công văn trả lời", it.yeuCau)
        }
        // Leading zeros of the command number are removed, so "0597" gives "597".
        assertEquals(YDinh.TRINH to "597", y("trình dự thảo lệnh số 0597").let { it.yDinh to it.soLenh })
        assertEquals("140/hdnd-tt", y("trình dự thảo văn bản 140/HĐND-TT").soVb)
    }

    @Test fun lenhTrinhVaRaLenh() {
        fun l(id: String, tt: String, so: String) = LenhXuLy.tuJson(JSONObject().put("id", id).put("trang_thai", tt).put("so_vb", so))!!
        val ds = listOf(l("1001", "cho_duyet", "140/HĐND-TT"), l("1002", "dang_lam", "140/HĐND-TT"), l("42", "da_duyet", ""))
        // A given id wins; with only a document number, 1001 matches but 1002 (dang_lam, same
        // number) does not.
        assertEquals(listOf("1002"), QuyTacTrinh.timLenhNoi(ds, "1002", "").map { it.id })
        assertEquals(listOf("1001"), QuyTacTrinh.timLenhNoi(ds, "", "140/hdnd-tt").map { it.id })
        // "0042" finds the command with id 42, which has no document number.
        assertEquals(listOf("42"), QuyTacTrinh.timLenhNoi(ds, "", "0042").map { it.id })
        // With neither id nor number, the result is 1001 and 42 but not the dang_lam 1002.
        assertEquals(listOf("1001", "42"), QuyTacTrinh.timLenhNoi(ds, "", "").map { it.id })
        assertEquals("ke_hoach", QuyTacLenh.doanLoai("Lập kế hoạch rồi báo cáo"))
        assertEquals("cong_van", QuyTacLenh.doanLoai("soạn CV trả lời"))
        assertEquals("", QuyTacLenh.doanLoai("xem giúp"))
        // " abc " is too short once trimmed.
        assertTrue(QuyTacLenh.kiemYeuCau(" abc ")!!.startsWith("Yêu cầu quá ngắn"))
        // With a task code, only ma_viec and the trimmed yeu_cau are kept; "la", so, "sai id" and
        // the empty model are all left out.
        assertEquals("""{"ma_viec":"A1","yeu_cau":"x"}""",
            QuyTacLenh.thanRaLenh("A1", null, " x ", "la", so = "12", mauId = "sai id", model = "").toString())
        // Without a task code, so is included, along with the result type "bao_cao" and the
        // template id "toi_9".
        assertEquals("""{"so":"12","yeu_cau":"x","loai_ket_qua":"bao_cao","mau_id":"toi_9"}""",
            QuyTacLenh.thanRaLenh(null, null, "x", "bao_cao", so = "12", mauId = "toi_9").toString())
    }

    @Test fun ngayVaKhopTen() {
        fun d(s: String) = PhanTichLenh.phanTichNgay(s, nay)
        // "thứ tư" on a Wednesday gives next week's 2025-06-11, while "thứ hai tuần này" gives
        // 2025-06-02, already past.
        assertEquals(LocalDate.of(2025, 6, 11), d("thứ tư"))
        assertEquals(LocalDate.of(2025, 6, 2), d("thứ hai tuần này"))
        // "1/6" is before nay, so it rolls to 2026; "ngày 3" rolls to the 3rd of next month;
        // "31/2" is not a real date and gives null.
        assertEquals(LocalDate.of(2026, 6, 1), d("1/6"))
        assertEquals(LocalDate.of(2025, 7, 3), d("ngày 3"))
        assertNull(d("31/2"))
        val ds = listOf(PhanTichLenh.UngVien("T10-09", "Chốt dữ liệu", ""), PhanTichLenh.UngVien("V2", "Báo cáo quý", "báo cáo nhiệm vụ quý"))
        // "t10 9" matches the code T10-09, and "nhiệm vụ quý" matches V2 through its third field.
        assertEquals("T10-09", PhanTichLenh.timViec("xong t10 9", ds).single().first.ma)
        assertEquals("V2", PhanTichLenh.timViec("nhiệm vụ quý", ds).single().first.ma)
        assertTrue(PhanTichLenh.timViec("tập huấn", ds).isEmpty())
        // Leading zeros are ignored, but a shorter number such as "59" does not match "597".
        assertTrue(PhanTichLenh.khopSoVb("0597", "597/UBND"))
        assertTrue(!PhanTichLenh.khopSoVb("59", "597/UBND"))
    }
}
