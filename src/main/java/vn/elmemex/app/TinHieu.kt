package vn.elmemex.app

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Tín hiệu trong app: báo cần làm mới, và báo gợi ý tuần kèm nhãn tuần.
 * Mỗi luồng giữ tối đa một tín hiệu chờ; tín hiệu cũ bị bỏ khi có tín hiệu mới.
 */
object TinHieu {
    /**
     * With no replay, a collector that subscribes after an emit misses it. The one-slot buffer
     * that drops the oldest lets tryEmit succeed without suspending.
     */
    private val luongNoi = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val luong: SharedFlow<Unit> = luongNoi

    private val goiYTuanNoi = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val goiYTuan: SharedFlow<String> = goiYTuanNoi

    /** Phát tín hiệu làm mới — không chờ người nhận. */
    fun bao() {
        luongNoi.tryEmit(Unit)
    }

    /** Phát gợi ý tuần kèm nhãn [tu]. */
    fun baoGoiYTuan(tu: String) {
        goiYTuanNoi.tryEmit(tu)
    }
}
