/*
 * Wraps a database flow of ride services so that each collector receives values through
 * StartRideRepositoryFilterCollector, which drops empty lists once the repository has cached fare
 * info.
 */
package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class StartRideRepositoryFilterFlow(private val upstream: Flow<List<RideService>>, private val repository: StartRideRepository) : Flow<List<RideService>> {
  override suspend fun collect(collector: FlowCollector<List<RideService>>) {
    upstream.collect(StartRideRepositoryFilterCollector(collector, repository))
  }
}
