/*
 * Function object delegating each invoke to SettingsViewModel.onRemoteConfigOverrideTapped on its
 * receiver.
 */
package midanix.ridemeter.screens.settings

private class OnRemoteConfigOverrideTapped(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onRemoteConfigOverrideTapped()
  }
}
