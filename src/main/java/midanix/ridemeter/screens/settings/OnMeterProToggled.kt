/*
 * Function object forwarding invoke to SettingsViewModel.onMeterProToggled, holding no state
 * besides receiver.
 */
package midanix.ridemeter.screens.settings

private class OnMeterProToggled(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onMeterProToggled()
  }
}
