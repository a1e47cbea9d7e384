package vn.elmemex.app

/**
 * Suspends for as long as the flow runs; signals during a send are ignored.
 */
suspend fun DuThaoActivity.langNgheLuong() =
    TinHieu.luong.collect { if (!dangGui) tai(true) }
