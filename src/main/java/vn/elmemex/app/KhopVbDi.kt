package vn.elmemex.app

/** Kết quả đối chiếu 1 văn bản đi với văn bản đã cho. */
data class KhopVbDi(
    val ma: String,
    val ten: String,
    val vbGiao: String,
    val vbDi: String,
    val ngayVb: String?,
    val tyVbDi: String,
    val cach: String,
    val moi: Boolean,
)
