/*
 * Adapts SettingsViewModel.onComponentLibraryClicked into a no-argument () -> Unit callback.
 */
package midanix.ridemeter.screens.settings

private class OnComponentLibraryClicked(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onComponentLibraryClicked()
  }
}
