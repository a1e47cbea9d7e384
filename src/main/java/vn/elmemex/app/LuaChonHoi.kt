package vn.elmemex.app

/** Một phương án trong luồng hỏi; các trường gợi ý có thể trống (null). */
data class LuaChonHoi(
    val ma: String,
    val nhan: String,
    val hanGoiY: String? = null,
    val maGiu: String? = null,
    val viecGoiY: String? = null,
    val thuMuc: String? = null,
    val yeuCau: String? = null,
    val hop: String? = null,
)
