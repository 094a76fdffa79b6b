/*
 * Emits true downstream only when the value, cast to Trip?, is non-null with non-null
 * receipt_info.
 */
package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Trip

class HasReceiptInfoCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Trip?)?.receipt_info != null)
    }
}
