/*
 * Reduces each preferences snapshot to its minimum-fare flag, and passes false downstream when
 * minimumFareKey is null.
 */
package midanix.ridemeter.custom_fare

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

class MinimumFareCollector (private val collector: FlowCollector<Boolean>) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        val minimumFare = value.minimumFareKey ?: false
        collector.emit(minimumFare)
    }
}
