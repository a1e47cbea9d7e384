package vn.elmemex.app

/** Phiên bản của bản đang chạy (34 / "0.8.11": các giá trị mã đã dùng). */
object BuildConfig {
    const val VERSION_CODE = 34
    const val VERSION_NAME = "0.8.11"
}
