package vn.elmemex.app

import kotlinx.coroutines.flow.FlowCollector

/** Tải lại khi có tín hiệu, trừ lúc đang gửi. */
class DuThaoActivityOnCreateCollector<T>(private val duThaoActivity: DuThaoActivity) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Signals arriving during a send are dropped, not deferred.
        if (!duThaoActivity.dangGui) duThaoActivity.tai(true)
    }
}
