/*
 * Each string collected from the flow triggers tai(true) on the activity; the string itself is
 * ignored.
 */
package vn.elmemex.app

import kotlinx.coroutines.flow.FlowCollector

class GoiYTuanCollector(private val activity: TuanMoiActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) { activity.tai(true) }
}
