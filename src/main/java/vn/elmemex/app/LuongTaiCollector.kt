package vn.elmemex.app

import kotlinx.coroutines.flow.FlowCollector

/** Tải lại (im lặng) mỗi khi luồng tín hiệu phát. */
internal class LuongTaiCollector(private val f: HomNayFragment) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Every signal triggers a silent reload; the Unit value carries nothing.
        f.tai(true)
    }
}
