/*
 * Lets the user edit the stored wait-time rate and save it. The rate comes from
 * DataStoreRepository's preferences flow and the currency from CurrencyRepository, both collected
 * as Compose state. The text field starts from the loaded rate. Confirming parses the text, saves
 * it with setWaitTimeRate, shows a toast with the amount formatted in the selected currency, then
 * calls onDismiss.
 */
package midanix.ridemeter.support

import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.custom_fare.CurrencyVisualTransformation
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.CurrencyRepository

@Composable
fun WaitTimeFeeDialog(onDismiss: () -> Unit) {
	val coroutineScope = rememberCoroutineScope()
	val dataStoreRepository = DataStoreRepository.getInstance()
	// Starting the collection with null lets the early return below tell "not loaded yet" apart
	// from a stored rate.
	val waitTimeFee = dataStoreRepository.userPreferencesFlow.map { it.waitTimeRate }.collectAsState(null).value
	val selectedCurrency = CurrencyRepository.getInstance().currency.collectAsState().value

	val numberFormat = remember {
		NumberFormat.getCurrencyInstance().apply {
			currency = Currency.getInstance(selectedCurrency.currencyCode)
			maximumFractionDigits = Currency.getInstance(selectedCurrency.currencyCode).defaultFractionDigits
		}
	}

	val context = LocalContext.current

	// Nothing is shown until the stored rate has been loaded.
	if (waitTimeFee == null) return

	// The field is filled once from the loaded rate, so a stored 2.5 shows as "2.5". Because
	// remember has no key, later changes to the stored rate do not reset what the user typed.
	var waitTimePrice by remember { mutableStateOf(TextFieldValue(waitTimeFee.toString())) }
	val onConfirm = {
		val value = waitTimePrice.text.toDoubleOrNull()
		if (value != null) {
			coroutineScope.launch {
				// The rate is saved before the toast and onDismiss run, so the dialog closes only
				// after the write returns.
				dataStoreRepository.setWaitTimeRate(value)
				Toast.makeText(context, context.getString(R.string.wait_time_fee_updated_to, numberFormat.format(value)), Toast.LENGTH_SHORT).show()
				onDismiss()
			}
		}
	}

	AlertDialog(
		onDismissRequest = { onDismiss() },
		confirmButton = {
			FilledTonalButton(onClick = onConfirm) {
				Text(stringResource(id = R.string.set_wait_time_fee))
			}
		},
		title = {
			Text(text = stringResource(id = R.string.wait_time_fee))
		}, text = {
			OutlinedTextField(
				value = waitTimePrice,
				onValueChange = { waitTimePrice = it },
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = 16.dp),
				label = { Text(stringResource(id = R.string.wait_time_fee)) },
				visualTransformation = CurrencyVisualTransformation(selectedCurrency.currencyCode),
				keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
			)
		}
	)
}
