package vn.elmemex.app

/** Vẽ lại phần ghép máy mỗi khi có tín hiệu, khi màn Cài đặt đang hiện. */
internal suspend fun CaiDatFragment.langNgheTinHieu() {
    // Signals arriving while the screen is hidden cause no redraw.
    TinHieu.luong.collect { if (!isHidden) veGhep() }
}
