package vn.elmemex.app

/**
 * Bản ghi một mục bị LOẠI, kèm lý do bằng lời [lyDo] và các căn cứ [canCu].
 */
data class DaLoaiTuan(
    val ten: String,
    val lyDo: String,
    val maViec: String?,
    val canCu: List<String>
)
