package vn.elmemex.app

/** Vẽ lại khi hội thoại đang mở có thay đổi. */
private suspend fun HoiDapActivity.theoDoiThayDoi() {
    // Changes to other conversations are ignored, and h.khoa is read afresh on each emission.
    KhoHoiDap.thayDoi.collect { khoa ->
        if (khoa == h.khoa) ve()
    }
}
