/*
 * Emits true downstream only when a ride service is present and has at least one option; a null
 * service gives false.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class HasFareOptionsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<RideService?> {
    override suspend fun emit(value: RideService?) {
        collector.emit(value != null && value.options.isNotEmpty())
    }
}
