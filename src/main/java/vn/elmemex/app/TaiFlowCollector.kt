package vn.elmemex.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission reloads through tai(false); the emitted value carries nothing.
 */
internal class TaiFlowCollector<T>(private val activity: KetQuaHopActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.tai(false)
    }
}
