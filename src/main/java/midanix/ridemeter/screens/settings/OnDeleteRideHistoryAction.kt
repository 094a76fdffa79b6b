/*
 * Callable wrapper that forwards to the view model's delete-ride-history handler.
 */
package midanix.ridemeter.screens.settings

internal class OnDeleteRideHistoryAction(private val model: SettingsViewModel) : () -> Unit {
  override fun invoke() = model.onDeleteRideHistory()
}
