package midanix.ridemeter.screens.remoteconfigoverridedialog

/**
 * Defaults to an empty list, so a new state shows no overrides.
 */
internal data class RemoteConfigOverrideDialogUiState(
  val overrides: List<RemoteConfigOverride> = emptyList(),
)
