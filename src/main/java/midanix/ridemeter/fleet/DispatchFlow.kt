package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.api.ApiService.DispatchResponseBody

/**
 * Transforms a flow of optional [DispatchResponseBody]s into a
 * flow of booleans telling whether one is present.
 */
class DispatchFlow(private val flow: Flow<DispatchResponseBody?>) : Flow<Boolean> {
    /**
     * Emits once per upstream value with no filtering. Two different dispatches in a row emit true
     * twice.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return flow.collect(DispatchFlowCollector(collector))
    }
}
