/*
 * Adapts a flow of UserPreferences into a flow of the minimum-fare-always-on flag for the
 * downstream Boolean collector.
 */
package midanix.ridemeter.support

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

class AdjustMinimumFareToggleMapCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            (value as UserPreferences).isMinimumFareAlwaysOn
        )
    }
}
