/*
 * Holds the list of override entries to show, empty by default.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog

data class RemoteConfigOverrideDialogUiState(
  val overrides: List<RemoteConfigOverride> = emptyList(),
)
