/*
 * Wraps the receiver so each invoke calls onMeterFleetToggled, passing no toggle value.
 */
package midanix.ridemeter.screens.settings

private class OnMeterFleetToggled(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onMeterFleetToggled()
  }
}
