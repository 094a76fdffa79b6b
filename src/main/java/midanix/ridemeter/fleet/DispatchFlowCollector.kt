/*
 * Turns each received dispatch into true when it is non-null and false when null, giving
 * DispatchFlow its boolean stream.
 */
package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.api.ApiService.DispatchResponseBody

class DispatchFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<DispatchResponseBody?> {
    override suspend fun emit(value: DispatchResponseBody?) {
        collector.emit(value != null)
    }
}
