/*
 * Emits true downstream only when the value, cast to Profile?, is non-null with non-null
 * venmo_username.
 */
package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Profile

class HasVenmoUsernameCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Profile?)?.venmo_username != null)
    }
}
