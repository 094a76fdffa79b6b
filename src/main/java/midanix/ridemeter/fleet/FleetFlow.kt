package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.api.ApiService.Fleet
import midanix.ridemeter.preferences.UserPreferences

/**
 * Maps each [UserPreferences] to its serialized [Fleet] object, or null
 * when none is stored.
 */
class FleetFlow(private val flow: Flow<UserPreferences>) : Flow<Fleet?> {
    override suspend fun collect(collector: FlowCollector<Fleet?>) {
        // Each collect subscribes to the preferences flow again, and every emission is decoded
        // anew.
        return flow.collect(FleetFlowCollector(collector))
    }
}
