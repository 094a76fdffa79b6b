package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each Boolean of ForwardingBooleanFlow on to the downstream collector unchanged.
 */
class ForwardingBooleanFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(value)
    }
}
