/*
 * Feeds the downstream String collector the currencyKey of each emission, which must be a
 * UserPreferences for the cast to succeed.
 */
package midanix.ridemeter.support

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

class CurrencyKeyMapCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            (value as UserPreferences).currencyKey
        )
    }
}
