package vn.elmemex.app

/** Một mốc nhắc của lịch: số phút kèm cách nhắc. */
data class NhacLich(
    val phut: Int,
    val cach: String,
)
