/*
 * Emits the time string carried by each UpdateMeterFragmentViewEvent to the wrapped collector, one
 * unchanged output per event.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

class TimeCollector<T>(
    private val collector: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return collector.emit((value as UpdateMeterFragmentViewEvent).time)
    }
}
