/*
 * Behaves like NavigationOptionRadioClick: each call passes the captured option to the stored
 * handler.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import midanix.ridemeter.preferences.NavigationApp

internal class NavigationOptionSelect(
    private val onNavigationOptionClicked: (NavigationApp) -> Unit,
    private val option: NavigationApp,
) : () -> Unit {
    public override fun invoke(): Unit = onNavigationOptionClicked.invoke(option)
}
