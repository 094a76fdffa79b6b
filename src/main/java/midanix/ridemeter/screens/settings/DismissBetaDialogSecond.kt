/*
 * Holds a SettingsViewModel and, whenever invoked, calls its dismissGeneralAlertDialog.
 */
package midanix.ridemeter.screens.settings

private class DismissBetaDialogSecond(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.dismissGeneralAlertDialog()
  }
}
