/*
 * Presents a meter-update event flow as a String flow of times; every collect call collects the
 * source again through a new TimeCollector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

class TimeFlow(
    private val flow: Flow<UpdateMeterFragmentViewEvent>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(TimeCollector(collector))
    }
}
