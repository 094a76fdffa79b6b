/*
 * Callback object; invoking it forwards to receiver.onManageSubscriptionClicked with no arguments.
 */
package midanix.ridemeter.screens.settings

private class OnManageSubscriptionClicked(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onManageSubscriptionClicked()
  }
}
