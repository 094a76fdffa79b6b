/*
 * Adapts a string collector so that each received meter event is forwarded only as its totalCost
 * text.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

class TotalCostCollector<T>(
  private val collector: FlowCollector<String>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    collector.emit((value as UpdateMeterFragmentViewEvent).totalCost)
  }
}
