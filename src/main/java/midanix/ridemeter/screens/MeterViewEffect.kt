/*
 * Defines the closed set of effects the meter screen's view model can emit: navigating by screen
 * with an optional argument or by route with back-stack options, starting an immediate or flexible
 * in-app update from an AppUpdateInfo with a request code, or checking the fleet service.
 */
package midanix.ridemeter.screens

import com.google.android.play.core.appupdate.AppUpdateInfo
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.nav.AppScreen

sealed class MeterViewEffect : BaseViewEffect() {
    data class NavigateToScreen(val appScreen: AppScreen, val arg1: Any? = null) : MeterViewEffect()
    /**
     * Every back-stack option defaults to false, so a bare route sets none of them.
     */
    data class NavigateToRoute(
        val route: Any,
        val clearBackStack: Boolean = false,
        val launchSingleTop: Boolean = false,
        val restoreState: Boolean = false,
        val popUpToInclusive: Boolean = false,
    ) : MeterViewEffect()
    data class StartImmediateUpdate(val appUpdateInfo: AppUpdateInfo, val requestCode: Int) : MeterViewEffect()
    data class StartFlexibleUpdate(val appUpdateInfo: AppUpdateInfo, val requestCode: Int) : MeterViewEffect()
    data object CheckFleetService : MeterViewEffect()
}
