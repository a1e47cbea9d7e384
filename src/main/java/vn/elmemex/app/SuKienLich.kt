package vn.elmemex.app

// 1 sự kiện tải xuống.
data class SuKienLich(
    val khoa: String,
    val maViec: String?,
    val maMoc: String?,
    val loai: String,
    val tieuDe: String,
    val batDauMs: Long,
    val ketThucMs: Long,
    val caNgay: Boolean,
    val rrule: String?,
    val mau: String?,
    val nhac: List<NhacLich>,
    val moTa: String,
    val ban: Boolean,
) {
    // Dấu vân tay nội dung: băm các trường (nối bằng \u0001), lấy 24 ký tự hex đầu.
    val vanTay: String
        get() = QuyTacBanQuyen.bamHex(
            listOf(tieuDe, batDauMs, ketThucMs, caNgay, rrule ?: "", mau ?: "",
                nhac.joinToString(",") { "${it.phut}${it.cach.take(1)}" }, moTa, ban)
                .joinToString("\u0001")
        ).take(24)

    // Chỉ sự kiện hạn gắn với một việc, không lặp lại và chưa đánh dấu xong mới được đổi hạn.
    val coTheDoiHan: Boolean
        get() = loai == "han" && !maViec.isNullOrBlank() && rrule == null && !tieuDe.startsWith("✓")
}
