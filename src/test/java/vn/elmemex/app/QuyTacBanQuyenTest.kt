/*
 * Tests the licence rules: KetQuaBanQuyen.tuJson parses a server JSON reply, and
 * QuyTacBanQuyen.danhGia combines it with four inputs to produce a verdict. Those inputs are the
 * last successful check time, the first-launch time, the current time and today's date. The tests
 * assert the verdict's loai, duocDung, sapHet and conNgay. Time is fixed by the constants below,
 * so every window is measured from them. Later tests cover canhBao's warning text and urgency
 * flag, and the renewal offers built by luaChonGiaHan, phanGiam and tieuDeGiaHan.
 */
package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Bản quyền: ân hạn, khoá, hết hạn, dùng thử và các lựa chọn gia hạn. */
class QuyTacBanQuyenTest {
    /**
     * Passed to danhGia separately from bayGio, so expiry dates are compared with this date and
     * not with the millisecond clock.
     */
    private val homNay = LocalDate.of(2026, 3, 10)
    private val bayGio = 1_000_000_000_000L
    private val ngayMs = 24L * 60 * 60 * 1000

    private fun kq(json: String) = KetQuaBanQuyen.tuJson(JSONObject(json))
    /**
     * Both timestamps default to one day before bayGio, which is inside the grace window, so each
     * test overrides only what it probes.
     */
    private fun dg(k: KetQuaBanQuyen?, lanKiemOk: Long = bayGio - ngayMs, lanDau: Long = bayGio - ngayMs) =
        QuyTacBanQuyen.danhGia(k, lanKiemOk, lanDau, bayGio, homNay)

    @Test fun chuaKiemChoDungTamBayNgayTuLanDau() {
        // With no check yet (lanKiemOk 0), exactly seven days after first launch is still allowed;
        // the next case, one millisecond later, is not.
        assertEquals(LoaiBanQuyen.CHUA_KIEM, dg(null, 0, bayGio - 7 * ngayMs).loai)
        assertTrue(dg(null, 0, bayGio - 7 * ngayMs).duocDung)
        val qua = dg(null, 0, bayGio - 7 * ngayMs - 1)
        assertFalse(qua.duocDung)
        assertEquals(LoaiBanQuyen.QUA_AN_HAN, qua.loai)
    }

    @Test fun khoaThangCaLanKiemMoi() {
        // A fresh check still yields BI_KHOA: trang_thai "khoa" wins over duoc_dung true.
        val d = dg(kq("""{"trang_thai":"khoa","duoc_dung":true,"het_han":"2027-01-01"}"""), lanKiemOk = bayGio)
        assertFalse(d.duocDung)
        assertEquals(LoaiBanQuyen.BI_KHOA, d.loai)
    }

    @Test fun tuChoiTheoTrangThaiMayChu() {
        assertEquals(LoaiBanQuyen.CHUA_KICH_HOAT, dg(kq("""{"trang_thai":"chua_kich_hoat","duoc_dung":false}""")).loai)
        assertEquals(LoaiBanQuyen.CHO_DOI_MAY, dg(kq("""{"trang_thai":"cho_doi_may","duoc_dung":false}""")).loai)
        // "tam_ngung" is reported as HET_HAN.
        assertEquals(LoaiBanQuyen.HET_HAN, dg(kq("""{"trang_thai":"tam_ngung","duoc_dung":false}""")).loai)
    }

    @Test fun quaAnHanKhiLanKiemOkQuaCu() {
        // An "active" reply is not enough when the last successful check is eight days old.
        val d = dg(kq("""{"trang_thai":"hoat_dong","duoc_dung":true,"het_han":"2027-01-01"}"""),
            lanKiemOk = bayGio - 8 * ngayMs)
        assertFalse(d.duocDung)
        assertEquals(LoaiBanQuyen.QUA_AN_HAN, d.loai)
    }

    @Test fun hetHanTinhTheoNgayCuaMay() {
        // het_han is one day before homNay, so conNgay is -1; the server's con_ngay of 30 is not
        // used.
        val d = dg(kq("""{"trang_thai":"hoat_dong","duoc_dung":true,"het_han":"2026-03-09","con_ngay":30}"""))
        assertFalse(d.duocDung)
        assertEquals(LoaiBanQuyen.HET_HAN, d.loai)
        assertEquals(-1, d.conNgay)
    }

    @Test fun sapHetMuoiNgayVoiBanTraPhiBaNgayVoiDungThu() {
        val tra = """{"trang_thai":"hoat_dong","duoc_dung":true,"het_han":"%s"}"""
        // For a paid licence, 10 days left counts as near expiry and 11 does not; for a trial, 3
        // days does and 4 does not.
        assertTrue(dg(kq(tra.format("2026-03-20"))).sapHet)
        assertFalse(dg(kq(tra.format("2026-03-21"))).sapHet)
        val thu = """{"trang_thai":"hoat_dong","duoc_dung":true,"dung_thu":true,"het_han":"%s"}"""
        val d = dg(kq(thu.format("2026-03-13")))
        assertEquals(LoaiBanQuyen.DUNG_THU, d.loai)
        assertTrue(d.sapHet)
        assertFalse(dg(kq(thu.format("2026-03-14"))).sapHet)
        assertEquals("Dùng thử còn 3 ngày — Gia hạn" to false, QuyTacBanQuyen.canhBao(d))
    }

    @Test fun mienPhiKhongCoHan() {
        val d = dg(kq("""{"trang_thai":"hoat_dong","duoc_dung":true,"mien_phi":true,"het_han":"2020-01-01"}"""))
        assertTrue(d.duocDung)
        assertEquals(LoaiBanQuyen.MIEN_PHI, d.loai)
        assertNull(QuyTacBanQuyen.canhBao(d))
    }

    @Test fun thieuDuocDungLaMayChuChuaHoTroTrongAnHan() {
        val k = kq("""{"trang_thai":"hoat_dong"}""")
        assertNull(k.duocDung)
        assertEquals(LoaiBanQuyen.CHUA_HO_TRO, dg(k).loai)
        assertTrue(dg(k).duocDung)
        // A missing duoc_dung is allowed only within grace; lanKiemOk 0 puts it past grace.
        assertEquals(LoaiBanQuyen.QUA_AN_HAN, dg(k, lanKiemOk = 0).loai)
    }

    @Test fun canhBaoKhanKhiKhongDuocDung() {
        val d = dg(kq("""{"trang_thai":"het_han","duoc_dung":false,"dung_thu":true}"""))
        assertEquals("Hết hạn dùng thử — Gia hạn" to true, QuyTacBanQuyen.canhBao(d))
    }

    @Test fun luaChonGiaHanTuCacSoKyHoacBieuGia() {
        // 2 and the string "6" are dropped, the duplicate 3 is merged, and the result is sorted;
        // 12 × 100000 = 1,200,000.
        val cu = QuyTacBanQuyen.luaChonGiaHan(kq("""{"trang_thai":"x","cac_so_ky":[12,2,3,3,"6"],"gia_moi_ky":100000}"""))
        assertEquals(listOf(3, 12), cu.map { it.soKy })
        assertEquals(1_200_000L, cu[1].soTien)
        assertEquals(listOf(1, 3, 6, 12), QuyTacBanQuyen.luaChonGiaHan(null).map { it.soKy })
        val bg = kq("""{"trang_thai":"x","so_ngay_moi_ky":30,"bieu_gia":[
            {"loai":"kich_hoat","so_ky":3,"so_tien":270,"gia_goc":300,"giam_pt":10},
            {"so_ky":3,"so_tien":1},{"so_ky":1,"so_tien":100}]}""")
        // The first entry with so_ky 3 (270 đ, listed 300) is kept, so the saving shown is 300 −
        // 270 = 30 đ.
        val ds = QuyTacBanQuyen.luaChonGiaHan(bg)
        assertEquals(listOf(1, 3), ds.map { it.soKy })
        assertEquals("−10% · tiết kiệm 30 đ", QuyTacBanQuyen.phanGiam(ds[1]))
        assertEquals("Gia hạn bản quyền", QuyTacBanQuyen.tieuDeGiaHan(bg))
        assertEquals("Gia hạn · 1.234.567 đ/tháng",
            QuyTacBanQuyen.tieuDeGiaHan(kq("""{"trang_thai":"x","gia_moi_ky":1234567}""")))
    }
}
