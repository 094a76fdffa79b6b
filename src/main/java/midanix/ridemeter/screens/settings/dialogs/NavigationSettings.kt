/*
 * Holds one snapshot of the navigation preferences, shown and edited together in a settings
 * dialog.
 */
package midanix.ridemeter.screens.settings.dialogs

import midanix.ridemeter.models.NavigationApp

data class NavigationSettings(
    val defaultNavigationApp: NavigationApp,
    val audioGuidance: Int,
    val isBluetoothEnabled: Boolean,
    val defaultToNavigation: Boolean,
)
