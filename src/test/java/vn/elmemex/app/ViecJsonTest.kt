/*
 * Checks that the JSON readers for tasks and weeks tolerate bad server data: numbers are clamped,
 * blank or invalid values become a fallback or null, and broken list elements are skipped rather
 * than failing the whole read. Viec.tuJson rejects a task with a blank code, Viec.dsTuJson drops
 * such entries and non-objects, and TuanDuLieu.tuJson does the same for groups and their tasks.
 */
package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Đọc việc (Viec.tuJson) và tuần (TuanDuLieu.tuJson) từ JSON máy chủ. */
class ViecJsonTest {
    /**
     * !! means this helper suits only inputs that should parse.
     */
    private fun viec(json: String) = Viec.tuJson(JSONObject(json))!!

    @Test fun tienDoVaTrangThai() {
        // A blank name falls back to the code, 150 is clamped to 100, and an unreadable week "x"
        // becomes null.
        val v = viec("""{"ma":"V1","ten":" ","tt":"Quá hạn","tien_do":150,"tuan":"x","khan":true}""")
        assertEquals("V1", v.ten)
        assertEquals(100, v.tienDo)
        // "Quá hạn" is kept only in the case with a due date; without one it becomes "Đang làm"
        // or, with null progress, "Chưa làm".
        assertEquals("Đang làm", v.tt)
        assertNull(v.tuan)
        assertEquals("Chưa làm", viec("""{"ma":"V2","tt":"Quá hạn","tien_do":null}""").tt)
        assertEquals("Quá hạn", viec("""{"ma":"V3","tt":"Quá hạn","han":"2026-03-01","tien_do":-5}""").tt)
        assertEquals(0, viec("""{"ma":"V3","tien_do":-5}""").tienDo)
        assertEquals("Chưa làm", viec("""{"ma":"V4","tt":""}""").tt)
        // A blank code makes the whole task null.
        assertNull(Viec.tuJson(JSONObject("""{"ma":" ","ten":"x"}""")))
    }

    @Test fun mangConVaVanBan() {
        val v = viec("""{"ma":"V1","han":null,"chuyen_tu":"",
            "viec_con":[{"stt":1,"ten":"a","tt":"Xong"},{"ten":"b"},"c"],
            "vb_giao":[{"so":"12/SGD","khan":true,"so_tep":-3},{"so":"","khan":"Hỏa tốc"}],
            "chi_dao":[{"nguoi":"A"},{"so":"1"},{"y_kien":"B"},{"y_kien":"C"},{"y_kien":"D"},{"y_kien":"E"}]}""")
        assertNull(v.han); assertNull(v.chuyenTu)
        // The bare string "c" is skipped, and a subtask with no status counts as "Chưa làm".
        assertEquals(listOf("Xong", "Chưa làm"), v.viecCon.map { it.tt })
        assertEquals(1, v.soViecConXong)
        // khan true becomes "Khẩn", a string is kept, and a negative so_tep becomes 0.
        assertEquals(listOf("Khẩn", "Hỏa tốc"), v.vbGiao.map { it.khan })
        assertEquals(0, v.vbGiao[0].soTep)
        // Six chi_dao entries give four, with a missing nguoi read as "".
        assertEquals(listOf("A", "", "", ""), v.chiDao.map { it.nguoi })
    }

    @Test fun dsBoPhanTuHong() {
        // The number 5 and the object without a code are dropped; a null array gives an empty
        // list.
        val ds = Viec.dsTuJson(JSONArray("""[{"ma":"A"},5,{"ten":"không mã"},{"ma":"B"}]"""))
        assertEquals(listOf("A", "B"), ds.map { it.ma })
        assertEquals(emptyList<Viec>(), Viec.dsTuJson(null))
    }

    @Test fun tuanDuLieu() {
        val t = TuanDuLieu.tuJson(JSONObject("""{"nhan":"Tuần 11","tu":"2026-03-09",
            "nhom":[{"ma":"CN","ten":"Cá nhân","viec":[{"ma":"A"},{"ma":""}]},"x",{"ma":"G"}]}"""))
        // A missing n reads as 0, and missing thong_ke and den read as null.
        assertEquals(0, t.n)
        assertNull(t.thongKe); assertNull(t.den)
        assertEquals(listOf("CN", "G"), t.nhom.map { it.ma })
        assertEquals(listOf("A"), t.nhom[0].viec.map { it.ma })
        assertEquals(emptyList<Viec>(), t.nhom[1].viec)
        val tk = TuanDuLieu.tuJson(JSONObject("""{"n":11,"thong_ke":{"tong":4,"xong":1}}""")).thongKe
        // Missing counters in thong_ke default to 0.
        assertEquals(ThongKeTuan(4, 1, 0, 0, 0, 0, 0), tk)
        // apDung applies the change to each task inside each group.
        assertEquals("Xong", t.apDung { it.copy(tt = "Xong") }.nhom[0].viec[0].tt)
    }
}
