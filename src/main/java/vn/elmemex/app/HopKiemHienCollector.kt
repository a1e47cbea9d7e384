package vn.elmemex.app

import kotlinx.coroutines.flow.FlowCollector

// Collector hien.
private class HopKiemHienCollector(
    private val owner: HopKiemVbDi
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Every emitted Unit triggers a redraw; the value itself carries nothing.
        owner.ve()
    }
}
