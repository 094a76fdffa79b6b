/*
 * Formats each Fare's distance rate in the view model's currency and passes the resulting text
 * downstream, one emission per upstream value.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.Fare
import midanix.ridemeter.common.util.Utils

public class RidingViewModelSpecialMap3Collector<T>(
  private val downstream: FlowCollector<String>,
  private val viewModel: RidingViewModel
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val mileRate = (value as Fare).distanceRate
    // The currency is read on every emit, so a currency change applies from the next fare onward.
    val formatted: String = Utils.formatCurrency(mileRate, viewModel.currency)
    downstream.emit(formatted)
  }
}
