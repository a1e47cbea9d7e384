package vn.elmemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Vòng đồng bộ: tải ngay rồi mỗi 60s (8s khi dangXuLy).
internal suspend fun KetQuaHopActivity.vongDongBo(scope: CoroutineScope) {
    while (scope.isActive) {
        tai(im = false)
        // The delay is rechecked every round: 8s while dangXuLy(), otherwise 60s.
        delay(if (dangXuLy()) 8000L else 60000L)
    }
}
