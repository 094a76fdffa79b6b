/*
 * Formats each Fare's base amount in the view model's current currency and emits the resulting
 * String.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.Fare
import midanix.ridemeter.common.util.Utils

public class RidingViewModelSpecialMap5Collector<T>(
  private val downstream: FlowCollector<String>,
  private val viewModel: RidingViewModel
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // The cast throws if upstream emits null or anything other than a Fare.
    val formatted: String = Utils.formatCurrency((value as Fare).base, viewModel.currency)
    downstream.emit(formatted)
  }
}
