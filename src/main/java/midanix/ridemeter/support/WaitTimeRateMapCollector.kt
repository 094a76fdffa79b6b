/*
 * Maps each UserPreferences emission to its waitTimeRate and passes the Double downstream; other
 * value types make the cast throw.
 */
package midanix.ridemeter.support

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

class WaitTimeRateMapCollector<T>(
    private val collector: FlowCollector<Double>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            (value as UserPreferences).waitTimeRate
        )
    }
}
