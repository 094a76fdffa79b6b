/*
 * The form of AddFeeLineItemFragment (its lost `unnamed.AddFeeLineItemScreen`), written from that
 * caller: a fee line item's name and amount, saved through the view model.
 */
package midanix.ridemeter.fees

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Adds a fee line item, or edits the view model's one: the fields start from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFeeLineItemScreen(viewModel: AddFeeLineItemViewModel) {
    // Only the currency code is used, in the amount field's label.
    val currency by viewModel.currency.collectAsState()
    // A null item means a new fee: the title reads add and both fields start empty.
    val existing = viewModel.feeLineItem
    // rememberSaveable keeps the typed text when the screen is recreated; the item's values only
    // seed the first composition.
    var name by rememberSaveable { mutableStateOf(existing?.name ?: "") }
    var amount by rememberSaveable {
        // CurrencyAmountUntilUtil turns the item's unit amount into a decimal for its currency,
        // and toString shows it in the field.
        mutableStateOf(
            existing?.let { CurrencyAmountUntilUtil.convertToDouble(it.currency, it.unitAmount).toString() } ?: ""
        )
    }
    // The amount is parsed on every recomposition and without regard to locale: "12.5" gives 12.5,
    // while "12,5" and an empty field give null.
    val amountValue = amount.toFloatOrNull()

    // The back arrow calls the view model's onBackPressed; nothing is saved unless Save is tapped.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (existing == null) R.string.add_fee else R.string.edit_fee)) },
                navigationIcon = {
                    IconButton(onClick = viewModel::onBackPressed) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigate_up))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only text that fails to parse is flagged. An empty field is not shown as an error;
            // it only keeps Save disabled.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text(stringResource(R.string.amount_with_currency, currency.currencyCode)) },
                isError = amount.isNotEmpty() && amountValue == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // checkNotNull cannot fail here, because the button is enabled only when amountValue
            // is non-null. The name is trimmed so stray spaces aren't saved.
            Button(
                onClick = { viewModel.insertFeeLineItem(name.trim(), checkNotNull(amountValue)) },
                enabled = name.isNotBlank() && amountValue != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }
}
