package vn.elmemex.app

/**
 * Phản hồi gợi ý tuần: dấu vết [tu]/[luc]/[tram], gợi ý [goiY] và bản duyệt [banDuyet] (có thể không có).
 */
data class PhanHoiGoiYTuan(
    val tu: String,
    val luc: String,
    val tram: String,
    val goiY: GoiYTuan,
    val banDuyet: BanDuyetTuan?,
)
