/*
 * Sealed one-off riding-screen effects; the sole one requests stopping the GPS service.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class RidingViewEffect : BaseViewEffect() {
    data object StopGpsService : RidingViewEffect()
}
