/*
 * Presents a UserPreferences flow as a Float flow; each collection runs the source through
 * SurgeMultiplierCollector, which emits one multiplier per preferences value.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

class SurgeMultiplierFlow(
    private val flow: Flow<UserPreferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        flow.collect(SurgeMultiplierCollector(collector))
    }
}
