package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

// Maps user preferences to the surge of the selected fare, or null when none is selected.
class SurgeFlow(
  private val upstream: Flow<UserPreferences>
) : Flow<Float?> {
  override
  suspend fun collect(collector: FlowCollector<Float?>) {
    // Each collect starts a new upstream collection, and nothing is shared between collectors.
    upstream.collect(SurgeCollector(collector))
  }
}
