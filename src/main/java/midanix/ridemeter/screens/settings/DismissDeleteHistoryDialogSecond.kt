/*
 * Function object delegating every call to SettingsViewModel.dismissGeneralAlertDialog on its
 * receiver.
 */
package midanix.ridemeter.screens.settings

private class DismissDeleteHistoryDialogSecond(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.dismissGeneralAlertDialog()
  }
}
