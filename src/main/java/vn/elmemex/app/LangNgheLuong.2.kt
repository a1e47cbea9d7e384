package vn.elmemex.app

// Lắng tín hiệu luồng và tải lại khi có tín hiệu.
internal suspend fun KetQuaHopActivity.langNgheLuong() {
    // Collecting suspends, so this needs its own coroutine; each signal reloads with tai(true).
    TinHieu.luong.collect { tai(true) }
}
