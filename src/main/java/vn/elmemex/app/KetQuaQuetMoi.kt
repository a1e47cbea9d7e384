package vn.elmemex.app

/** Ket qua mot lan quet. */
data class KetQuaQuetMoi(
    val vbMoi: Int,
    val viecMoi: List<ViecMoiQuet>,
    val vbDaCo: Int,
    val viecDaXongBoQua: Int,
    val loi: String,
    val maLoi: String,
    val boQuaIoffice: Boolean = false,
    val duLieuTu: Map<String, String> = emptyMap()
)
