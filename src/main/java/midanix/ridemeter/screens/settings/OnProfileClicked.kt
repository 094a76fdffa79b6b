/*
 * No-argument callback whose invoke calls receiver.onProfileClicked and returns Unit.
 */
package midanix.ridemeter.screens.settings

private class OnProfileClicked(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onProfileClicked()
  }
}
