/*
 * Extracts the global surge multiplier from each UserPreferences value and emits it to the wrapped
 * collector; a value of another type throws on the cast.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

class SurgeMultiplierCollector<T>(
    private val collector: FlowCollector<Float>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return collector.emit((value as UserPreferences).surgeGlobalMultiplier)
    }
}
