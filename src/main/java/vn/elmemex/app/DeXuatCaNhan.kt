package vn.elmemex.app

/**
 * Một dòng đề xuất việc cá nhân.
 * `chon` mặc định là true.
 */
data class DeXuatCaNhan(
    val dong: Int,
    val ten: String,
    val tenDoc: String,
    val han: String?,     // ISO yyyy-MM-dd hoặc null
    val gioHan: String?,  // "HH:mm" hoặc null
    val loai: String,
    val nhom: String,
    val viecCon: List<String>,
    val nhacRieng: List<String>,
    val lap: String?,
    val ghiChu: String,
    val lyDo: String,
    val chon: Boolean = true
)
