/*
 * Maps a flow of nullable trips to booleans telling whether each trip carries receipt info, via
 * HasReceiptInfoCollector.
 */
package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Trip

class HasReceiptInfoFlow(private val upstream: Flow<Trip?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasReceiptInfoCollector(collector))
    }
}
