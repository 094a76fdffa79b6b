/*
 * Draws the post-trip payment flow from two view models. PostTripFlowViewModel drives the step,
 * the total, the step sub-states and the discount dialog. TipOptionsViewModel is handed to
 * BaseView as a secondary view model and supplies the tip choices. Each step after upload reads
 * its own nullable sub-state and draws nothing while it is null. Buttons arrive as ButtonState
 * values drawn without a handler added here; the view models are called directly only for back,
 * custom tip, meter pay, email and discount dialog events.
 */
package midanix.ridemeter.screens.posttripflow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.tipoptions.TipOptionsComposable
import midanix.ridemeter.screens.base.tipoptions.TipOptionsUiStateData
import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeFromState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.meterpay.MeterPayView

/**
 * The post-trip flow after a meter ride: the upload, then tip, payment method, cash or invoice link,
 * and payment complete. Each step draws the part of PostTripFlowUiState the view model builds for it;
 * the tip choices come from the TipOptionsViewModel beside it.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PostTripFlowScreen(
    navController: NavController,
    tripId: String,
) {
    // The localized tip label and the dark-theme flag go into the factory; since viewModel()
    // reuses an existing instance, a later theme or locale change does not reach the view model
    // through them.
    val tipMemo = stringResource(R.string.tip)
    val isSystemDarkTheme = isSystemInDarkTheme()
    val viewModel: PostTripFlowViewModel =
        viewModel(factory = PostTripFlowViewModel.Factory(tripId, isSystemDarkTheme, tipMemo))
    // Keyed by the same tripId; the custom-tip dialog callbacks in TipStep go straight to this
    // view model.
    val tipViewModel: TipOptionsViewModel = viewModel(factory = TipOptionsViewModel.Factory(tripId))

    // secondaryViewModels holds only the tip view model, so the content takes the first secondary
    // state as TipOptionsUiStateData; if the list is empty or holds another type, a default
    // TipOptionsUiStateData() is used.
    BaseView(
        testTag = "post_trip_flow_screen",
        viewModel = viewModel,
        secondaryViewModels = listOf(tipViewModel),
        navController = navController,
        usesStripeOnboarding = true,
        topBar = { uiState ->
            TopAppBar(
                title = { uiState.currentStepTitle?.let { Text(it.resolve(LocalContext.current)) } },
                navigationIcon = {
                    IconButton(
                        onClick = { viewModel.onBackNavigation() },
                        content = ComposableSingletonsPostTripFlowScreenKt.backIcon,
                    )
                },
            )
        },
    ) { uiState, secondaryUiStates ->
        val tipData = secondaryUiStates.firstOrNull() as? TipOptionsUiStateData ?: TipOptionsUiStateData()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The total is hidden while the trip uploads; after that a null totalAmount still
            // draws an empty Text in its place.
            if (uiState.currentStep != PostTripFlowStep.UPLOADING_TRIP) {
                Text(
                    text = uiState.totalAmount ?: "",
                    modifier = Modifier.fillMaxWidth().testTag("post_trip_flow_total"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            // PAYMENT_METHOD, CASH, INVOICE_LINK and PAYMENT_COMPLETE draw nothing until their
            // sub-state is non-null, leaving only the total on screen.
            when (uiState.currentStep) {
                PostTripFlowStep.UPLOADING_TRIP -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
                PostTripFlowStep.TIP -> TipStep(uiState.tipStepState, tipData, uiState.currencyCode, tipViewModel)
                PostTripFlowStep.PAYMENT_METHOD -> uiState.paymentMethodStepState?.let { PaymentMethodStep(it, viewModel) }
                PostTripFlowStep.CASH -> uiState.cashStepState?.let { CashStep(it) }
                PostTripFlowStep.INVOICE_LINK -> uiState.invoiceLinkStepState?.let { InvoiceLinkStep(it) }
                PostTripFlowStep.PAYMENT_COMPLETE -> uiState.paymentCompleteStepState?.let { PaymentCompleteStep(it, viewModel) }
            }
        }
        // Drawn outside the step switch, so the discount dialog shows on any step whenever
        // tipStepState holds a discountDialogState.
        uiState.tipStepState.discountDialogState?.let { DiscountDialog(it, viewModel) }
    }
}

/**
 * Draws buttons top to bottom in argument order and skips nulls, e.g. Buttons(a, null, c) draws a
 * then c.
 */
@Composable
private fun Buttons(vararg buttons: ButtonState?) {
    buttons.filterNotNull().forEach { ButtonFromState(it) }
}

/**
 * A null amount drops the whole row, label included, so callers pass optional amounts without
 * checking.
 */
@Composable
private fun AmountRow(label: String, amount: String?) {
    if (amount == null) return
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Text(amount, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TipStep(
    state: TipStepState,
    tipData: TipOptionsUiStateData,
    currencyCode: String?,
    tipViewModel: TipOptionsViewModel,
) {
    // Tip options come from the tip view model's data, but the currency comes from the flow state
    // and falls back to "USD" while that code is null.
    TipOptionsComposable(
        tipOptions = tipData.tipOptions,
        tipSubtitle = tipData.tipSubtitle,
        isCustomTipDialogVisible = tipData.isCustomTipDialogVisible,
        customTipAmountMinorUnits = tipData.customTipAmountMinorUnits,
        currencyCode = currencyCode ?: "USD",
        onCustomTipDialogDismissed = { tipViewModel.onCustomTipDialogDismissed() },
        onCustomTipConfirmed = { tipViewModel.onCustomTipConfirmed(it) },
        modifier = Modifier.fillMaxWidth(),
    )
    state.receiptState?.let { ReceiptFromState(it) }
    // Fixed order: manage fees, manage discounts, continue to payment, each drawn only when
    // non-null.
    Buttons(state.manageFeesButton, state.manageDiscountsButton, state.continueToPaymentButton)
}

@Composable
private fun PaymentMethodStep(state: PaymentMethodStepState, viewModel: PostTripFlowViewModel) {
    // Each row disappears when its formatted value is null, e.g. a null formattedTipAmount leaves
    // just subtotal and total.
    AmountRow(stringResource(R.string.subtotal), state.formattedSubtotal)
    AmountRow(stringResource(R.string.tip), state.formattedTipAmount)
    AmountRow(stringResource(R.string.total), state.formattedTotal)
    Buttons(state.cashPaymentButton, state.invoiceLinkPaymentButton, state.tapToPayPaymentButton)
    state.saveTripUnpaidButton?.let { TextButtonFromState(it, Modifier.fillMaxWidth()) }
    // totalMinorUnits() is called during composition, so MeterPayView gets the view model's total
    // as of each recomposition while the flag is set.
    if (state.isMeterPayDialogVisible) {
        MeterPayView(
            tripId = state.tripId,
            totalFare = viewModel.totalMinorUnits(),
            onDismiss = { viewModel.onMeterPayDialogDismissed() },
        )
    }
}

@Composable
private fun CashStep(state: CashStepState) {
    state.cashAmountField?.let { TextFieldFromState(it) }
    AmountRow(stringResource(R.string.cash_amount), state.formattedCashAmount)
    // The change line is always drawn, in the error color when isChangeNegative is set and
    // onSurface otherwise.
    Text(
        text = state.formattedChangeAmount,
        modifier = Modifier.fillMaxWidth().testTag("cash_change_amount"),
        textAlign = TextAlign.End,
        color = if (state.isChangeNegative) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
    Buttons(state.confirmCashPaymentButton)
}

@Composable
private fun InvoiceLinkStep(state: InvoiceLinkStepState) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // QrCodeFromState returns Unit, so the elvis branch runs only when qrCodeState is null: a
        // spinner shows until the QR state arrives.
        state.qrCodeState?.let { QrCodeFromState(it) } ?: CircularProgressIndicator()
    }
    Buttons(state.sharePaymentLinkButton)
}

@Composable
private fun PaymentCompleteStep(state: PaymentCompleteStepState, viewModel: PostTripFlowViewModel) {
    // Joins the paid string and the resolved payment method name with a middle dot.
    Text(
        text = stringResource(R.string.paid) + " · " + state.paymentMethodName.resolve(LocalContext.current),
        modifier = Modifier.fillMaxWidth().testTag("payment_complete_method"),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(state.tripFareName, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    state.receiptState?.let { ReceiptFromState(it) }
    Buttons(state.sendReceiptToEmailButton, state.shareTripLinkButton, state.closeButton)
    // Whatever the email dialog's confirm callback passes goes to onEmailConfirmed; dismissal goes
    // to onEmailDialogDismissed.
    if (state.isEmailDialogVisible) {
        EmailInputDialog(
            onDismiss = { viewModel.onEmailDialogDismissed() },
            onConfirm = { viewModel.onEmailConfirmed(it) },
        )
    }
}

/**
 * Edits a discount as a percentage or a fixed amount, keyed by the string type. Only an exact
 * "percentage" turns on percent mode; any other type is drawn as fixed with neither label bold.
 * Confirm needs isConfirmEnabled and no load in progress.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun DiscountDialog(state: DiscountDialogState, viewModel: PostTripFlowViewModel) {
    val isPercentage = state.type == "percentage"
    AlertDialog(
        onDismissRequest = { viewModel.onDialogDismissed() },
        title = ComposableSingletonsPostTripFlowScreenKt.applyDiscountTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Each label sets its type through onDiscountDialogValuesChanged and is bold
                    // when it matches the current type.
                    listOf("percentage" to R.string.percentage, "fixed" to R.string.dollars).forEach { (type, label) ->
                        Text(
                            text = stringResource(label),
                            modifier = Modifier
                                .clickable { viewModel.onDiscountDialogValuesChanged(type = type) }
                                .padding(8.dp)
                                .testTag("discount_type_$type"),
                            fontWeight = if (state.type == type) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                // percentageText and fixedText are separate fields; the box shows and updates only
                // the one for the current type, so switching type shows the other text rather than
                // carrying the number over. A dollar prefix marks fixed mode and a percent suffix
                // percentage mode; the error outline and the message line follow
                // hasValidationError and validationErrorMessageRes separately.
                OutlinedTextField(
                    value = if (isPercentage) state.percentageText else state.fixedText,
                    onValueChange = {
                        if (isPercentage) {
                            viewModel.onDiscountDialogValuesChanged(percentageText = it)
                        } else {
                            viewModel.onDiscountDialogValuesChanged(fixedText = it)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("discount_amount_input"),
                    label = ComposableSingletonsPostTripFlowScreenKt.discountLabel,
                    leadingIcon = if (isPercentage) null else ComposableSingletonsPostTripFlowScreenKt.dollarSymbol,
                    trailingIcon = if (isPercentage) ComposableSingletonsPostTripFlowScreenKt.percentSymbol else null,
                    isError = state.hasValidationError,
                    supportingText = state.validationErrorMessageRes?.let { res -> { Text(stringResource(res)) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    value = state.reason,
                    onValueChange = { viewModel.onDiscountDialogValuesChanged(reason = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsPostTripFlowScreenKt.reasonLabel,
                )
            }
        },
        confirmButton = {
            FilledTonalButton(
                onClick = { viewModel.onDiscountConfirmTapped() },
                enabled = state.isConfirmEnabled && !state.isLoading,
                modifier = Modifier.testTag("discount_confirm_button"),
            ) {
                Text(stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            if (state.existingDiscountId != null) {
                // Delete appears only for an existing discount and, like confirm, is disabled
                // while isLoading is set.
                OutlinedButton(onClick = { viewModel.onDiscountDeleteTapped() }, enabled = !state.isLoading) {
                    Text(stringResource(R.string.delete))
                }
            }
        },
    )
}
