package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

// Once fare info has been cached, empty lists from the database are dropped.
class StartRideRepositoryFilterCollector(private val downstream: FlowCollector<List<RideService>>, private val repository: StartRideRepository) : FlowCollector<List<RideService>> {
  override suspend fun emit(value: List<RideService>) {
    // Before the first successful fetch, empty lists still pass through to downstream.
    if (repository.lastCacheTime == null || value.isNotEmpty()) {
      downstream.emit(value)
    }
  }
}
