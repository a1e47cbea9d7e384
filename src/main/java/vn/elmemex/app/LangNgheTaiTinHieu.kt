package vn.elmemex.app

/** Lắng nghe luồng tín hiệu và tải lại Hôm nay mỗi lần có tín hiệu. */
internal suspend fun HomNayFragment.langNgheTaiTinHieu() {
    // Suspends while the flow runs; cancel the caller to stop listening.
    TinHieu.luong.collect(LuongTaiCollector(this))
}
