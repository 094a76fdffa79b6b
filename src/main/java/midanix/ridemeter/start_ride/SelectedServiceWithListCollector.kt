/*
 * Pairs each selected ride service with the repository's service list, after rebuilding trip-type
 * view models when the selection is non-null.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class SelectedServiceWithListCollector(private val collector: FlowCollector<Pair<RideService?, List<RideService>>>, private val viewModel: StartRideViewModel) : FlowCollector<RideService?> {
    override suspend fun emit(
        value: RideService?
    ) {
        value?.let(viewModel::createTripTypeViewModels)
        // The list is read only at emit time, so a change to the list alone produces no new pair.
        val r = Pair(value, viewModel.startRideRepository.rideServices.value)
        collector.emit(r)
    }
}
