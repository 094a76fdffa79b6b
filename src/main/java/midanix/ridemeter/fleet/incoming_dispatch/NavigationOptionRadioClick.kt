/*
 * Callback that calls the stored handler with the option captured at construction.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import midanix.ridemeter.preferences.NavigationApp

internal class NavigationOptionRadioClick(
    private val onNavigationOptionClicked: (NavigationApp) -> Unit,
    private val option: NavigationApp,
) : () -> Unit {
    public override fun invoke(): Unit = onNavigationOptionClicked.invoke(option)
}
