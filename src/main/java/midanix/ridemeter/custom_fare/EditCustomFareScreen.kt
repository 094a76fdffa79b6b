/*
 * Builds the Compose screen for editing one custom fare, with a view model created for that fare
 * holding the editable state. EditCustomFareScreen collects the currency, the metric flag, the fee
 * list and one-off view effects, then lays out a scrolling list: summary, editable price fields,
 * unit switch, fee toggles and a link to fee management. Each text field checks the typed string
 * before passing it to a view model update method, so rejected keystrokes never reach state.
 * Leaving with unsaved edits, through either the system back or the toolbar arrow, goes through a
 * save-or-discard dialog.
 */
package midanix.ridemeter.custom_fare

import android.icu.text.NumberFormat
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.text.ParseException
import midanix.ridemeter.ManageFeesScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.screens.base.uistate.component.textfield.PercentageVisualTransformation

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun EditCustomFareScreen(
  fareDetails: Fare,
  navHostController: NavHostController
) {
  // viewModel returns the same instance across recompositions for this owner, so the factory and
  // its fareDetails are used only when the view model is first created.
  val fareViewModel: EditCustomFareViewModel = viewModel(factory = EditCustomFareViewModel.Factory(fareDetails))
  val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
  val currencyCode = CurrencyRepository.getInstance().currency.collectAsState().value.currencyCode
  val isMetricSwitchChecked = fareViewModel.isMetric.collectAsState().value
  // Built once and kept across recompositions, with fraction digits taken from the currency's
  // default, for example 2 for USD and 0 for JPY; FareDetailRow uses this limit to reject extra
  // decimals.
  val numberFormatter = remember {
    NumberFormat.getCurrencyInstance().apply {
      currency = android.icu.util.Currency.getInstance(currencyCode)
      maximumFractionDigits = android.icu.util.Currency.getInstance(currencyCode).defaultFractionDigits
    }
  }
  // The empty initial list lets the fee section render with no rows until the flow first emits.
  val fees = fareViewModel.getAllItems.collectAsState(initial = emptyList()).value
  val selectedFees = fareViewModel.selectedFees

  val context = LocalContext.current

  var showUnsavedChangesDialog by remember { mutableStateOf(false) }
  // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
  // when it leaves.
  LaunchedEffect(Unit) {
    fareViewModel.viewEffects.collect(editCustomFareEffectCollector(navHostController, context))
  }

  // System back is intercepted only while isDirty is true; otherwise the default back behaviour
  // pops the screen without asking.
  BackHandler(enabled = fareViewModel.isDirty()) {
    showUnsavedChangesDialog = true
  }

  if (showUnsavedChangesDialog) {
    // Save only closes the dialog and calls saveFare, without popping the back stack itself, while
    // Discard pops at once and drops the edits.
    AlertDialog(
      onDismissRequest = {
        showUnsavedChangesDialog = false
      },
      confirmButton = {
        FilledTonalButton(
          onClick = {
            showUnsavedChangesDialog = false
            fareViewModel.saveFare()
          }
        ) { Text(stringResource(R.string.save)) }
      },
      dismissButton = {
        TextButton(
          onClick = {
            showUnsavedChangesDialog = false
            navHostController.popBackStack()
          }
        ) { Text(stringResource(R.string.discard)) }
      },
      title = { Text(stringResource(R.string.you_have_unsaved_changes))},
      text = { Text(stringResource(R.string.would_you_like_to_save_them))}
    )
  }

  Scaffold(
    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
    topBar = {
      TopAppBar(
        title = { Text(fareDetails.displayName.orEmpty()) },
        navigationIcon = {
          IconButton(onClick = {
            // Ask before leaving when there are unsaved edits
            if (fareViewModel.isDirty()) {
              // Same dirty check as the BackHandler above, so the toolbar arrow and system back
              // behave alike.
              showUnsavedChangesDialog = true
            } else {
              navHostController.popBackStack()
            }
          }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
          }
        },
        actions = {
          IconButton(onClick = { fareViewModel.saveFare() }) {
            Icon(Icons.Filled.Check, stringResource(R.string.save))
          }
        },
        scrollBehavior = scrollBehavior
      )
    }
  ) { padding ->
    LazyColumn(
      modifier = Modifier
        .padding(top = padding.calculateTopPadding())
        .padding(horizontal = 16.dp)) {
      item {
        FareSummary(fareViewModel)
      }

      // Each sticky header stays pinned at the top while the items of its section scroll beneath
      // it; this is why the screen opts into ExperimentalFoundationApi.
      stickyHeader {
        fareDetailsHeader()
      }
      item {
        FareDetailsCard(currencyCode, fareViewModel, numberFormatter)
      }

      stickyHeader {
        metricHeader()
      }
      item {
        MetricRow(isMetricSwitchChecked) { fareViewModel.onMetricSwitchChanged(it) }
      }

      stickyHeader {
        feesHeader()
      }
      // The switch state comes from whether selectedFees contains this fee, so it depends on
      // FeeLineItem equality.
      items(fees) { fee ->
        FeeLineItem(fareViewModel, numberFormatter, currencyCode, fee, selectedFees.contains(fee))
      }

      item {
        ManageFeesRow(navHostController)
      }
    }
  }

}

/**
 * Edits one money amount as a raw string: a keystroke is accepted only if it clears the field or
 * parses with the currency formatter within its fraction-digit limit, and the typed text, not a
 * reformatted one, is passed on.
 */
@Composable
fun FareDetailRow(label: String, cost: String, currencyCode: String, numberFormatter: NumberFormat, onValueChange: (String) -> Unit) {
  OutlinedTextField(
    value = cost,
    onValueChange = { value ->
      try {
        Log.d("EditCustomFareScreen", "Value: $value")
        // An empty string is forwarded before parsing so the user can clear the field.
        if (value.isEmpty()) {
          onValueChange("")
          return@OutlinedTextField
        }
        // A ParseException here jumps to the catch below, so onValueChange is not called and the
        // field keeps its previous value.
        val parsedValue = numberFormatter.parse(value)
        val formattedValue = numberFormatter.format(parsedValue)
        Log.d("EditCustomFareScreen", "Parsed value: $parsedValue")
        // Commas count as decimal separators and the text after the first separator is measured;
        // with 2 allowed digits, "12.34" passes, "12.345" is dropped, and "12" has no second part,
        // so it counts as zero digits.
        if (value.replace(",", ".").split(".").getOrElse(1) { _ -> "" }.length >
            numberFormatter.maximumFractionDigits) {
          // do nothing, invalid number of digits
        } else {
          Log.d("EditCustomFareScreen", "Formatted value: $formattedValue")
          // formattedValue is only logged; state receives exactly what was typed.
          onValueChange(value)
        }
      } catch (e: ParseException) {
        Log.w("EditCustomFareScreen", "Failed to parse value: $value", e)
      }
    },
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 16.dp),
    label = { Text(label) },
    visualTransformation = CurrencyVisualTransformation(currencyCode),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
  )
}

@Composable
private fun ManageFeesRow(controller: NavHostController) {
  ListItem(
    headlineContent = { Text(stringResource(R.string.manage_fees)) },
    trailingContent = { Icon(Icons.Filled.KeyboardArrowRight, "Right arrow") },
    modifier = Modifier
      .clickable {
        // Navigates with the route object, not a string path.
        controller.navigate(ManageFeesScreenRoute)
      }
      .padding(bottom = 16.dp)
  )
}

/**
 * Edits the tax rate as a raw string read from the view model on every recomposition; display as a
 * percentage comes from PercentageVisualTransformation.
 */
@Composable
fun TaxRate(viewModel: EditCustomFareViewModel) {
  OutlinedTextField(
    value = viewModel.getTaxRate(),
    onValueChange = { value ->
      try {
        if (value.isEmpty()) {
          viewModel.updateTaxRate("")
          return@OutlinedTextField
        }
        // Serves as the check: if it throws ParseException the update below is skipped and the
        // keystroke is dropped.
        formatPercentageString(value)
        viewModel.updateTaxRate(value)

      } catch (e: ParseException) {
        Log.w("EditCustomFareScreen", "Failed to parse value: $value", e)
      }

    },
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 16.dp),
    label = { Text("Tax Rate") },
    visualTransformation = PercentageVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
  )
}

/**
 * Shows one fee with its amount converted from the stored unitAmount for the currency before
 * formatting.
 */
@Composable
fun FeeLineItem(viewModel: EditCustomFareViewModel, numberFormatter: NumberFormat, currencyCode: String, feeLineItem: FeeLineItem, selected: Boolean) {
  ListItem(
    headlineContent = { Text(feeLineItem.name) },
    supportingContent = {
      Text(numberFormatter.format(CurrencyAmountUntilUtil.convertToDouble(currencyCode, feeLineItem.unitAmount)))
    },
    trailingContent = { Switch(checked = selected, onCheckedChange = null) },
    modifier = Modifier.clickable {
      viewModel.onFeeToggled(feeLineItem)
    }
  )
}

/**
 * Reads each cost string from the view model on recomposition and wires each row's callback to the
 * matching update method.
 */
@Composable
fun FareDetailsCard(currencyCode: String, viewModel: EditCustomFareViewModel, numberFormatter: NumberFormat) {
  val isMetric by viewModel.isMetric.collectAsState()

  val distanceCost = viewModel.getDistanceCost()
  val pricePerMinute = viewModel.getTimeCost()
  val baseFare = viewModel.getBaseFareCost()
  val extraFees = viewModel.getExtraFeesCost()
  val minimumFare = viewModel.getMinimumFareCost()
  FareDetailRow(stringResource(R.string.price_per_minute), pricePerMinute, currencyCode, numberFormatter) { viewModel.updateTimeCost(it) }
  FareDetailRow(stringResource(R.string.base_fare), baseFare, currencyCode, numberFormatter) { viewModel.updateBaseFareCost(it) }
  FareDetailRow(stringResource(R.string.extra_fees), extraFees, currencyCode, numberFormatter) { viewModel.updateExtraFeesCost(it) }
  FareDetailRow(stringResource(R.string.minimum_fare), minimumFare, currencyCode, numberFormatter) { viewModel.updateMinimumFareCost(it) }
  // Both branches edit the same distance cost; only the label changes between kilometres and
  // miles.
  if (isMetric) {
    FareDetailRow(stringResource(R.string.price_per_kilometer), distanceCost, currencyCode, numberFormatter) { viewModel.updateDistanceCost(it) }
  } else {
    FareDetailRow(stringResource(R.string.price_per_mile), distanceCost, currencyCode, numberFormatter) { viewModel.updateDistanceCost(it) }
  }

  TaxRate(viewModel)
}

/**
 * Stateless: the checked state comes from the caller and every change is forwarded unchanged to
 * the callback.
 */
@Composable
fun MetricRow(isMetric: Boolean, onMetricSwitchChanged: (Boolean) -> Unit) {
  ListItem(
    headlineContent = { Text(stringResource(R.string.unit_system)) },
    trailingContent = { Switch(checked = isMetric, onCheckedChange = onMetricSwitchChanged)}
  )
}
