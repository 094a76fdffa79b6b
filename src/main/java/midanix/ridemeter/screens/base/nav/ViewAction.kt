/*
 * Navigation commands that UserNavigationRepository carries: go to a route with back-stack
 * options, or pop the back stack.
 */
package midanix.ridemeter.screens.base.nav

sealed class ViewAction {
    data class NavigateToRoute(
        val route: Any,
        val clearBackStack: Boolean = false,
        val launchSingleTop: Boolean = false,
        val restoreState: Boolean = false,
        val popUpToInclusive: Boolean = true,
    ) : ViewAction()

    object PopBackStack : ViewAction()
}
