package vn.elmemex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import vn.elmemex.app.QuyTacDocTo.CachDoc
import vn.elmemex.app.QuyTacDocTo.TinhTrangMay

class QuyTacDocToTest {

    @Test
    fun cuocGoiVaImLangQuyetDinhNoiDoc() {
        // Cuộc gọi: bấm tay thì bỏ, lời nhắc tự động thì đợi hết cuộc gọi.
        assertEquals(CachDoc.BO_DANG_GOI, QuyTacDocTo.cachDoc(TinhTrangMay(dangGoi = true, taiNghe = true), tuBam = true))
        assertEquals(CachDoc.HOAN_SAU_GOI, QuyTacDocTo.cachDoc(TinhTrangMay(dangGoi = true), tuBam = false))
        // Máy im lặng: chỉ lần bấm tay mới vào tai nghe; lời nhắc tự động hiện bảng chữ.
        assertEquals(CachDoc.TAI_NGHE, QuyTacDocTo.cachDoc(TinhTrangMay(imLang = true, taiNghe = true), tuBam = true))
        assertEquals(CachDoc.BANG_CHU, QuyTacDocTo.cachDoc(TinhTrangMay(dangHop = true, taiNghe = true), tuBam = false))
        assertEquals(CachDoc.BO_IM_LANG, QuyTacDocTo.cachDoc(TinhTrangMay(upMay = true), tuBam = true))
        // Không gì làm im: tai nghe trước loa.
        assertEquals(CachDoc.TAI_NGHE, QuyTacDocTo.cachDoc(TinhTrangMay(taiNghe = true), tuBam = false))
        assertEquals(CachDoc.LOA, QuyTacDocTo.cachDoc(TinhTrangMay(), tuBam = false))
    }

    @Test
    fun ngungDocKhiCoCuocGoiHoacThaoTaiNghe() {
        assertEquals("có cuộc gọi", QuyTacDocTo.lyDoNgung(CachDoc.LOA, TinhTrangMay(dangGoi = true), tuBam = true))
        assertEquals("đã tháo tai nghe", QuyTacDocTo.lyDoNgung(CachDoc.TAI_NGHE, TinhTrangMay(), tuBam = true))
        assertEquals(null, QuyTacDocTo.lyDoNgung(CachDoc.TAI_NGHE, TinhTrangMay(imLang = true, taiNghe = true), tuBam = true))
        assertEquals("đang Chế độ họp", QuyTacDocTo.lyDoNgung(CachDoc.LOA, TinhTrangMay(dangHop = true), tuBam = false))
    }
}
