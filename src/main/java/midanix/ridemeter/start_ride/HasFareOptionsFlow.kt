/*
 * Exposes a flow of selected ride services as a flow of booleans that tell whether the service
 * offers fare options.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class HasFareOptionsFlow(private val unsafeTransform: Flow<RideService?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        unsafeTransform.collect(HasFareOptionsCollector(collector))
    }
}
