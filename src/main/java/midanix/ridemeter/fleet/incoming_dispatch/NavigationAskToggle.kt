/*
 * Callback that passes each Boolean it receives straight to the stored change handler.
 */
package midanix.ridemeter.fleet.incoming_dispatch

internal class NavigationAskToggle(
    private val onAskWhichNavigationAppToUseChanged: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    public override fun invoke(value: Boolean) {
        onAskWhichNavigationAppToUseChanged.invoke(value)
        return
    }
}
