/*
 * Wraps a selected-service flow so collecting it yields pairs of the selection and the current
 * service list, built by SelectedServiceWithListCollector using the view model.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class SelectedServiceWithListFlow(private val unsafeTransform: Flow<RideService?>, private val viewModel: StartRideViewModel) :
    Flow<Pair<RideService?, List<RideService>>> {
    override suspend fun collect(collector: FlowCollector<Pair<RideService?, List<RideService>>>
    ) { unsafeTransform.collect(SelectedServiceWithListCollector(collector, viewModel)) }
}
