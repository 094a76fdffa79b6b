/*
 * Shows a currency input dialog for a custom tip. It forwards a confirmed amount only when it is
 * zero or more. Otherwise it keeps a localized error message in composable state and passes it to
 * the dialog as its error message.
 */
package midanix.ridemeter.screens.posttripflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig

@Composable
public fun CustomTipDialog(
  amount: Long,
  currencyCode: String,
  onDismiss: () -> Unit,
  onConfirm: (Long) -> Unit,
) {
  val context = LocalContext.current
  // Remembered across recompositions; null means there is no error to show.
  val invalidAmountError = remember { mutableStateOf<String?>(null) }
  SettingDialog(
    config = SettingDialogConfig.CurrencyInput(
      title = stringResource(R.string.custom_tip),
      onDismiss = onDismiss,
      initialValue = amount,
      currencyCode = currencyCode,
      label = stringResource(R.string.amount_with_currency, currencyCode),
      onValueConfirmed = remember(onConfirm, context) {
        { newAmount: Long ->
          if (newAmount >= 0L) {
            invalidAmountError.value = null
            onConfirm(newAmount)
          } else {
            // A negative amount such as -500 leaves onConfirm uncalled, and the message is read
            // from the Context at that moment.
            invalidAmountError.value = context.getString(R.string.custom_tip_invalid_amount)
          }
        }
      },
      errorMessage = invalidAmountError.value,
    ),
  )
}
