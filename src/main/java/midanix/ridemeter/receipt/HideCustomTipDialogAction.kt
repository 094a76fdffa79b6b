/*
 * Hides the custom tip dialog by setting its shared visibility state to false.
 */
package midanix.ridemeter.receipt

import androidx.compose.runtime.MutableState

internal class HideCustomTipDialogAction(
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
