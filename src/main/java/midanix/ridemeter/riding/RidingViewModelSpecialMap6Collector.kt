/*
 * Pulls the distance string out of each UpdateMeterFragmentViewEvent and forwards it unchanged,
 * with no formatting done here.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.events.UpdateMeterFragmentViewEvent

public class RidingViewModelSpecialMap6Collector<T>(
  private val downstream: FlowCollector<String>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Any other value type makes this cast throw.
    val distance: String = (value as UpdateMeterFragmentViewEvent).distance
    downstream.emit(distance)
  }
}
