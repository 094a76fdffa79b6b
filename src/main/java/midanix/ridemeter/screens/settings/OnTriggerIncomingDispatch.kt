/*
 * Function object whose invoke forwards to receiver.onTriggerIncomingDispatch with no arguments.
 */
package midanix.ridemeter.screens.settings

private class OnTriggerIncomingDispatch(
  private val receiver: SettingsViewModel,
) : (() -> Unit) {
  override fun invoke() {
    receiver.onTriggerIncomingDispatch()
  }
}
