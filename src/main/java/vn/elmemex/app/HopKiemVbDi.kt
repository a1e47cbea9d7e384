package vn.elmemex.app

/** thao tác tương ứng với kiểu trả lời — thuần */
fun thaoTacTraLoi(ma: String, g: GoiYVbDi, kieu: String): ThaoTac? = when (kieu) {
    "dung" -> g.so.ifBlank { null }?.let { so -> ThaoTac.moi(maViec = ma, tag = "gan_vb_di", so = so) }
    "xong" -> ThaoTac.moi(maViec = ma, tag = "xong_viec")
    "khong" -> g.so.ifBlank { null }?.let { so -> ThaoTac.moi(maViec = ma, tag = "bac_goi_y_vb_di", so = so) }
    else -> null
}
