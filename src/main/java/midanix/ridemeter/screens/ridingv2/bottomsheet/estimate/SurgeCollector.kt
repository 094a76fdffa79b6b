/*
 * Maps each incoming preferences value to the selected fare's surge and emits it downstream. It
 * emits exactly one value per input, which is null when no fare is selected.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

class SurgeCollector(
  private val downstream: FlowCollector<Float?>
) : FlowCollector<UserPreferences> {
  override
  suspend fun emit(value: UserPreferences) {
    val selectedFare = value.selectedFare
    if (selectedFare == null) {
      downstream.emit(null)
    } else {
      downstream.emit(selectedFare.surge)
    }
  }
}
