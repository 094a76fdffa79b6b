/*
 * Adapts onNavigationOptionConfirmed into a (NavigationApp) -> Unit function object, which passes
 * the chosen NavigationApp value through to the riding sheet view model unchanged.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnNavigationOptionConfirmed(
    private val viewModel: RidingSheetViewModel,
) : (NavigationApp) -> Unit {
    override fun invoke(navigationApp: NavigationApp) {
        viewModel.onNavigationOptionConfirmed(navigationApp)
    }
}
