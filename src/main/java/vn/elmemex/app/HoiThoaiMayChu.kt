package vn.elmemex.app

/** Một cuộc hội thoại phía máy chủ. */
data class HoiThoaiMayChu(
    val id: String,
    val phamVi: PhamViHoi?,
    val luot: List<LuotHoi>
)
