/*
 * Closes the custom tip dialog and hands the typed tip to the view model as a float, after
 * formatting it with the given DecimalFormat.
 */
package midanix.ridemeter.receipt

import android.content.Context
import android.icu.text.DecimalFormat

import androidx.compose.runtime.MutableState

import midanix.ridemeter.common.util.Utils

internal class ApplyCustomTipAction(
    private val showDialog: MutableState<Boolean>,
    private val decimalFormat: DecimalFormat,
    private val tipAmount: MutableState<String>,
    private val viewModel: SendReceiptViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
        // Empty or unparseable text falls back to 0.00, so the update still happens.
        val tip = decimalFormat.format(tipAmount.value.toDoubleOrNull() ?: 0.00)

        viewModel.mutateTip(
            context,
            Utils.stringToFloat(context, tip)
        )
    }
}
