package vn.elmemex.app

sealed class KetQuaXemMayTinh {
    data class Duoc(val yc: YeuCauMayTinh) : KetQuaXemMayTinh()
    data class SangWeb(val lyDo: String) : KetQuaXemMayTinh()
    /**
     * nhapLai and mang both default to false when omitted.
     */
    data class Loi(
        val chu: String,
        val maLoi: String,
        val nhapLai: Boolean = false,
        val mang: Boolean = false
    ) : KetQuaXemMayTinh()
}
