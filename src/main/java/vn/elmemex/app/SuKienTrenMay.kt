package vn.elmemex.app

// 1 sự kiện đang nằm trên máy.
data class SuKienTrenMay(
    val id: Long,
    val khoa: String,
    val batDauMs: Long,
    val ketThucMs: Long?,
    val caNgay: Boolean,
    val tieuDe: String,
    val rrule: String?,
)
