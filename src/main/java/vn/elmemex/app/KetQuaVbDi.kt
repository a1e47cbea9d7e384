package vn.elmemex.app

/**
 * Kết quả 1 lượt phân tích văn bản đi — vào việc `maViec` + kết
 * quả khớp/gợi ý.
 */
data class KetQuaVbDi(
    val maViec: String?,
    /** Số VB đi quét được. */
    val vbDiQuet: Int,
    val vbDiTai: Int,
    val vbDiDoc: Int,
    val khop: List<KhopVbDi>,
    val goiY: List<GoiYKiem>,
    val chuaKhop: List<ChuaKhopVbDi>,
    val tu: String?,
    val den: String?,
    val canhBao: String,
    val loi: String,
    val maLoi: String,
    val boQuaIoffice: Boolean = false,
    val duLieuTu: Map<String, String> = emptyMap(),
) {
    // Số dòng khop có moi == true.
    val soMoi: Int get() = khop.count { it.moi }

    /**
     * Không có gì để khớp: cả 3 mảng đều rỗng.
     */
    val trong: Boolean
        get() = khop.isEmpty() && goiY.isEmpty() && chuaKhop.isEmpty()
}
