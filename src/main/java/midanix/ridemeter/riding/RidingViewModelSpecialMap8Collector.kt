/*
 * Pulls the distanceCost string from each UpdateMeterFragmentViewEvent and forwards it unchanged,
 * one emission per upstream value.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

public class RidingViewModelSpecialMap8Collector<T>(
  private val downstream: FlowCollector<String>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Null or non-event values make the cast throw.
    val distanceCost: String = (value as UpdateMeterFragmentViewEvent).distanceCost
    downstream.emit(distanceCost)
  }
}
