/*
 * Maps meter view events to their total-cost strings lazily, subscribing to the source anew
 * through TotalCostCollector on each collect call.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

class TotalCostFlow(
  private val source: Flow<UpdateMeterFragmentViewEvent>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(TotalCostCollector(collector))
  }
}
