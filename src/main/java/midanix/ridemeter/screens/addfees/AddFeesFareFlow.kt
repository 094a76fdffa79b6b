/*
 * Emits the selectedFare of every UserPreferences value from upstream, nulls and repeats included,
 * with no deduplication.
 */
package midanix.ridemeter.screens.addfees

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.UserPreferences

class AddFeesFareFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<Fare?> {
    override suspend fun collect(collector: FlowCollector<Fare?>) {
        upstream.collect { prefs -> collector.emit(prefs.selectedFare) }
    }
}
