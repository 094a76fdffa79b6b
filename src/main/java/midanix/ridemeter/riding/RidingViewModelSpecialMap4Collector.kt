/*
 * Turns each Fare into a string resource id for its distance unit and emits that id downstream
 * rather than text.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.R
import midanix.ridemeter.models.Fare

public class RidingViewModelSpecialMap4Collector<T>(
  private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Emits the string resource of the fare's distance unit
    val unitRes: Int = if ((value as Fare).metric) R.string.metric_unit else R.string.emperial_unit
    downstream.emit(unitRes)
  }
}
