/*
 * A no-argument function object; each invocation calls dismiss(), which tells the view model the
 * custom tip dialog was dismissed.
 */
package midanix.ridemeter.screens.tripoptions

import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel

@Suppress("unused")
private class CustomTipDialogDismissedCallback(
    private val viewModel: TipOptionsViewModel,
) : () -> Unit {
    override fun invoke() = dismiss()

    private fun dismiss() {
        viewModel.onCustomTipDialogDismissed()
    }
}
