/*
 * Callable wrapper that forwards to the view model's about-click handler.
 */
package midanix.ridemeter.screens.settings

internal class OnAboutClickedAction(private val model: SettingsViewModel) : () -> Unit {
  override fun invoke() = model.onAboutClicked()
}
