/*
 * A (Long) -> Unit function object that passes each confirmed custom tip to the view model.
 */
package midanix.ridemeter.screens.tripoptions

import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel

@Suppress("unused")
private class CustomTipConfirmedCallback(
    private val viewModel: TipOptionsViewModel,
) : (Long) -> Unit {
    override fun invoke(tip: Long) {
        viewModel.onCustomTipConfirmed(tip)
    }
}
