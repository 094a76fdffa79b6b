/*
 * Wraps a SettingsViewModel so each invoke calls its dismissGeneralAlertDialog once.
 */
package midanix.ridemeter.screens.settings

private class DismissAlphaDialogSecond(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.dismissGeneralAlertDialog()
  }
}
