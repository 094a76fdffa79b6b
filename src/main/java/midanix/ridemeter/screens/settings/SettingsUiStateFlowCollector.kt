/*
 * Takes each state-updater function from the combined settings flow and applies it to the view
 * model's UI state.
 */
package midanix.ridemeter.screens.settings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsUiStateFlowCollector(
  private val model: SettingsViewModel,
) : FlowCollector<(SettingsUiState) -> SettingsUiState> {
  override suspend fun emit(value: (SettingsUiState) -> SettingsUiState) {
    model.updateUiState(value)
  }
}
