/*
 * Function object whose invoke forwards to SettingsViewModel.dismissGeneralAlertDialog on the held
 * receiver.
 */
package midanix.ridemeter.screens.settings

private class DismissAlphaDialogFirst(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.dismissGeneralAlertDialog()
  }
}
