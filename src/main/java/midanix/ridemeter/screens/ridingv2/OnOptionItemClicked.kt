/*
 * Adapts onOptionItemClicked into an (OptionItemType) -> Unit function object, so a tapped
 * option's type reaches the riding sheet view model exactly as it was received.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnOptionItemClicked(
    private val viewModel: RidingSheetViewModel,
) : (OptionItemType) -> Unit {
    override fun invoke(optionItemType: OptionItemType) {
        viewModel.onOptionItemClicked(optionItemType)
    }
}
