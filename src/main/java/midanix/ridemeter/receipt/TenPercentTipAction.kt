/*
 * Passes the ten percent tip choice to the view model with the context and ignores the selection
 * flag.
 */
package midanix.ridemeter.receipt

import android.content.Context

internal class TenPercentTipAction(
    private val viewModel: SendReceiptViewModel,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        viewModel.onTenPercentTipClicked(context)
    }
}
