/*
 * Acts as the map step of a Flow pipeline; every upstream value is cast to UserPreferences, so any
 * other type throws ClassCastException.
 */
package midanix.ridemeter.support

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.UserPreferences

/**
 * 把 UserPreferences 映射为 isLocalHost，再交给下游 collector。
 */
class DeveloperOptionsCardMapCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as UserPreferences).selectedEnvironment == Environment.LOCALHOST)
    }
}
