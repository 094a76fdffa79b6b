/*
 * Adapts onNavigationSettingsClicked on the held SettingsViewModel into a () -> Unit.
 */
package midanix.ridemeter.screens.settings

private class OnNavigationSettingsClicked(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onNavigationSettingsClicked()
  }
}
