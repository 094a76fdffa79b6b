/*
 * Pulls the timeCost string from each UpdateMeterFragmentViewEvent and forwards it as is; no
 * currency formatting happens here.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

public class RidingViewModelSpecialMap7Collector<T>(
  private val downstream: FlowCollector<String>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Non-event values make the cast throw.
    val timeCost: String = (value as UpdateMeterFragmentViewEvent).timeCost
    downstream.emit(timeCost)
  }
}
