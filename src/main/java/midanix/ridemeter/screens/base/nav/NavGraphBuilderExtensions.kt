/*
 * Navigates to a route; registered top-level routes pop to the graph start, save state, avoid
 * duplicate copies and restore saved state.
 */
package midanix.ridemeter.screens.base.nav

import androidx.navigation.NavController

fun NavController.navigateTo(route: Any) {
    if (TopLevelDestinationRegistry.isTopLevelRoute(route)) {
        this.navigate(route) {
            popUpTo(graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    } else {
        this.navigate(route)
    }
}
