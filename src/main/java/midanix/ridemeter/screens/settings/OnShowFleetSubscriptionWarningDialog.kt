/*
 * Wraps the receiver so that invoking it calls onShowFleetSubscriptionWarningDialog, passing no
 * arguments.
 */
package midanix.ridemeter.screens.settings

private class OnShowFleetSubscriptionWarningDialog(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onShowFleetSubscriptionWarningDialog()
  }
}
