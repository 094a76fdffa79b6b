/*
 * Adapts the receiver's dismissGeneralAlertDialog into a () -> Unit value with no arguments.
 */
package midanix.ridemeter.screens.settings

private class DismissDeleteHistoryDialogThird(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.dismissGeneralAlertDialog()
  }
}
