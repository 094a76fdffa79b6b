/*
 * Sealed view effect type for the estimate sheet, with a stateless object case for showing a
 * date-time picker.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class EstimateRidingViewEffect : BaseViewEffect() {
    data object ShowDateTimePicker : EstimateRidingViewEffect()
}
