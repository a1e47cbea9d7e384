package vn.elmemex.app

/** Bộ nhớ của thư ký: ghi nhớ, quy tắc xếp văn bản và bản tóm tắt. */
data class BoNhoThuKy(
    val ghiNho: List<GhiNho>,
    val quyTac: List<QuyTacXepVb>,
    val tomTat: String,
    val capNhat: String?
)
