/*
 * Callback adapting SettingsViewModel.onTestPaywallRequested to the () -> Unit function type.
 */
package midanix.ridemeter.screens.settings

private class OnTestPaywallRequested(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onTestPaywallRequested()
  }
}
