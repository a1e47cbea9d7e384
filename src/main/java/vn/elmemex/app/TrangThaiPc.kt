package vn.elmemex.app

/** Trạng thái phía PC: danh sách máy, việc đang chạy, hàng chờ và việc gần đây. */
data class TrangThaiPc(
    val may: List<MayTinh>,
    val tramTrucTuyen: Boolean,
    val awordTrucTuyen: Boolean,
    val hienTai: HoatDong?,
    val hangCho: List<HoatDong>,
    val ganDay: List<HoatDong>,
    val soCho: Int,
    val tuMayChu: Boolean,
) {
    /** Có ít nhất một máy. */
    val coMay: Boolean get() = may.isNotEmpty()
}
