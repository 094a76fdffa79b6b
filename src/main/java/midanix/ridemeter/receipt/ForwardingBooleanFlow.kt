/*
 * Wraps a Boolean flow so that each collection hands the downstream collector to a
 * ForwardingBooleanFlowCollector.
 */
package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ForwardingBooleanFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(ForwardingBooleanFlowCollector(collector))
  }
}
