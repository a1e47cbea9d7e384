/*
 * Defines the closed set of row kinds a scrolling list can hold, each a data class carrying only
 * the values its row needs. Because the base class is sealed, a when expression over these kinds
 * can be exhaustive, so adding a variant makes such expressions fail to compile until they handle
 * it.
 */
package vn.elmemex.app

import java.time.LocalDate

/** Một mục trong luồng cuộn: thẻ, ghi chú hoặc một dòng. */
sealed class Dong {
    /**
     * v is nullable, so code handling this row must cope with no Viec being present.
     */
    data class TiepTheo(val v: Viec?) : Dong()
    data class TomTatGon(
        val tieuDe: String,
        val chu: String,
        val canhBao: String,
        val dongBo: String,
        val mo: Boolean,
    ) : Dong()
    /**
     * Only td, sk, phu and tram must be given; every later field has a default and may be omitted.
     */
    data class TongQuan(
        val td: TienDo?,
        val sk: SucKhoe,
        val phu: String,
        val tram: List<TramDL>,
        val tieuDe: String = "",
        val dongBo: String = "",
        val chon: String? = null,
        val ngayXem: LocalDate? = null,
        val homNay: LocalDate? = null,
    ) : Dong()
    /**
     * Unlike TongQuan, td and homNay are non-null here, so this row cannot be built without them.
     */
    data class TongQuanTuan(
        val td: TienDo,
        val sk: SucKhoe,
        val loc: NhomTT?,
        val dai: List<NgayTuan>,
        val homNay: LocalDate,
        val ngayLoc: LocalDate? = null,
    ) : Dong()
    data class MotViec(val v: Viec, val nut: Boolean = false) : Dong()
    /**
     * mauSo holds an Android color resource id, defaulting to R.color.muted, not a resolved color
     * value.
     */
    data class NhomGap(
        val ma: String,
        val chu: String,
        val so: Int,
        val mo: Boolean,
        val tienDo: TienDo? = null,
        val mauSo: Int = R.color.muted,
        val lienKet: Boolean = false,
    ) : Dong()
    data class RaSoatThe(val rs: RaSoat, val coNho: Boolean, val homNay: LocalDate) : Dong()
    data class SanSangThe(val ds: List<SanSang.Muc>, val ngoaiTuyen: Boolean) : Dong()
    data class HopSapToiThe(val ds: List<HopSapToi>, val homNay: LocalDate) : Dong()
    data class CoBanMoi(val ban: AppMoi) : Dong()
    data class GiaoThuKy(val coLenh: Boolean = true) : Dong()
    data class GhiChu(val chu: String) : Dong()
    data class MotMoc(val m: MocThang) : Dong()
    data class ThuKyHoi(val ds: List<CauHoiThuKy>, val moHet: Boolean) : Dong()
}
