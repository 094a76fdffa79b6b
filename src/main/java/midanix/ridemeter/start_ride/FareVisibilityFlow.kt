/*
 * Wraps a flow of service lists so that collecting it yields visibility values, converted one per
 * list by FareVisibilityCollector.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class FareVisibilityFlow(private val unsafeTransform: Flow<List<RideService>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        unsafeTransform.collect(FareVisibilityCollector(collector))
    }
}
