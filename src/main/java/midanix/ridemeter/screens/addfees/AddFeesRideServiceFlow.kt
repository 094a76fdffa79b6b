/*
 * Emits the selectedRideService of every UserPreferences value from upstream, so collectors get a
 * RideService or null each time, repeats included.
 */
package midanix.ridemeter.screens.addfees

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.UserPreferences

class AddFeesRideServiceFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<RideService?> {
    override suspend fun collect(collector: FlowCollector<RideService?>) {
        upstream.collect { prefs -> collector.emit(prefs.selectedRideService) }
    }
}
