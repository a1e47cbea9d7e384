package vn.elmemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Mở vòng lắng tín hiệu + vòng đồng bộ.
internal fun KetQuaHopActivity.khoiChayVong(scope: CoroutineScope) {
    // Separate launches, so the suspended collect never blocks the sync loop.
    scope.launch { langNgheLuong() }
    scope.launch { vongDongBo(this) }
}
