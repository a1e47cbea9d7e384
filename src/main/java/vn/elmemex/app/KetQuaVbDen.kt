package vn.elmemex.app

/**
 * Kết quả 1 lượt phân tích văn bản đến — vào việc `maViec` + 4 nhóm.
 */
data class KetQuaVbDen(
    val maViec: String?,
    /** Số VB đến quét được. */
    val vbDenQuet: Int,
    val daXuLyConMo: List<DaXuLyConMo>,
    val giaoLai: List<GiaoLaiVbDen>,
    val hanDoi: List<HanDoiVbDen>,
    val chuaGanViec: List<VbChuaGanViec>,
    val boQuaIoffice: Boolean,
    val duLieuTu: Map<String, String>,
    val canhBao: String,
    val loi: String,
    val maLoi: String,
) {
    /** Cả 4 nhóm đều rỗng. */
    val trong: Boolean
        get() = daXuLyConMo.isEmpty() && giaoLai.isEmpty() &&
            hanDoi.isEmpty() && chuaGanViec.isEmpty()
}
