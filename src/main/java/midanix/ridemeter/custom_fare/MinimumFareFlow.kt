/*
 * Exposes the minimum-fare flag as a Boolean flow; each collect re-collects the preferences flow
 * and maps every snapshot through MinimumFareCollector.
 */
package midanix.ridemeter.custom_fare

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

class MinimumFareFlow(private val upstream: Flow<UserPreferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MinimumFareCollector(collector))
    }
}
