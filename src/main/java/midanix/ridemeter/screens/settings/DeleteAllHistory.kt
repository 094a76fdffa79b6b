/*
 * Adapts SettingsViewModel.deleteAllHistory into a function object called with no arguments.
 */
package midanix.ridemeter.screens.settings

private class DeleteAllHistory(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.deleteAllHistory()
  }
}
