package vn.elmemex.app

/** Một mục gợi ý theo tuần; [chon] là lựa chọn của người dùng. */
data class UngVienTuan(
    val id: String,
    val tenGoiY: String,
    val nguon: String,
    val canCu: List<String>,
    val lyDo: String,
    val uuTien: Int,
    val chon: Boolean,
    val maViec: String?,
    val han: String?,
    val nhom: String?,
    val gopVao: String?,
    val chiDao: String?
)
