package vn.elmemex.app

/**
 * Một câu hỏi của bộ hỏi Thư ký.
 * [thuMuc]: tùy chọn, mặc định null.
 */
data class CauHoiThuKy(
    val id: String,
    val ma: String,
    val loai: String,
    val cau: String,
    val luaChon: List<LuaChonHoi>,
    val thuMuc: String? = null,
)
