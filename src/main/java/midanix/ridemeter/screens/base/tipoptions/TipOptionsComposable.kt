/*
 * Lays out tip choices as equal-width buttons in rows of at most three, with an optional centered
 * subtitle below, and shows a custom tip dialog while the caller asks for it. It keeps no state of
 * its own. Each button's look and action come from its ButtonState, and the dialog's visibility,
 * amount, currency and callbacks are all passed in, so the caller must clear
 * isCustomTipDialogVisible after a dismiss or confirm callback.
 */
package midanix.ridemeter.screens.base.tipoptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.posttripflow.CustomTipDialog

@Composable
fun TipOptionsComposable(
    tipOptions: List<ButtonState>,
    tipSubtitle: StringWrapper? = null,
    isCustomTipDialogVisible: Boolean = false,
    customTipAmountMinorUnits: Long = 0L,
    currencyCode: String,
    onCustomTipDialogDismissed: () -> Unit,
    onCustomTipConfirmed: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here because the subtitle's resolve call needs it.
    val context = LocalContext.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 3,
        ) {
            // weight(1f) splits each row's width evenly among its buttons: five options give a row
            // of three, then a row of two buttons that each take about half the width.
            tipOptions.forEach { buttonState ->
                ButtonFromState(
                    buttonState = buttonState,
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp),
                )
            }
        }

        // A null subtitle adds no child, and spacedBy only puts its 16dp between children, so no
        // empty gap is left.
        tipSubtitle?.let {
            Text(
                text = it.resolve(context),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Nothing here clears the flag, so the dialog stays up until the caller's state changes.
    if (isCustomTipDialogVisible) {
        CustomTipDialog(
            amount = customTipAmountMinorUnits,
            currencyCode = currencyCode,
            onDismiss = onCustomTipDialogDismissed,
            onConfirm = onCustomTipConfirmed,
        )
    }
}
