/*
 * Builds the trip options screen in Compose, drawing everything from the TripOptionsUiState that
 * BaseView hands to its content lambda: the total, a tip area, an optional checkout QR code, list
 * items, route map, receipt, delete item, and whichever dialog `activeDialog` names. Tip state
 * comes from a second view model and arrives as the first entry of `bottomSheetData`. User actions
 * go back to TripOptionsViewModel methods, and the view model answers with new state or with view
 * effects that start the Square or PayPal Here hand-off. Square's result returns through an
 * activity result launcher to `onSquareActivityResult`. Screenshots are blocked with FLAG_SECURE
 * while `canTakeScreenshot` is false, and on API 34+ capture attempts are also reported to the
 * view model.
 */
package midanix.ridemeter.screens.tripoptions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Patterns
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.squareup.sdk.pos.ChargeRequest
import com.squareup.sdk.pos.CurrencyCode
import java.text.MessageFormat
import kotlin.math.roundToInt
import org.json.JSONObject
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MapViewWithPolyline
import midanix.ridemeter.common.composable.VenmoDialog
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.ProPayPalInvoice
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.helper.resolveDarkTheme
import midanix.ridemeter.screens.base.tipoptions.TipOptionsComposable
import midanix.ridemeter.screens.base.tipoptions.TipOptionsUiStateData
import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeFromState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptFromState
import midanix.ridemeter.screens.meterpay.MeterPayView

/**
 * Entry composable for one trip; `tipEnabled` and `onBack` go into the view model factory as well
 * as being used here, and `onBack` also drives the close icon.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun TripOptionsScreen(
    navHostController: NavHostController,
    tripId: String,
    tipEnabled: Boolean = false,
    onBack: () -> Unit,
) {
    // May be null when the composition is not hosted by an activity, which is why every window and
    // callback call below uses a safe call.
    val activity = LocalActivity.current
    val context = LocalContext.current

    // `viewModel()` runs the factory only when no instance exists yet in the current
    // ViewModelStoreOwner, so later recompositions with different arguments reuse the first
    // instance.
    val viewModel: TripOptionsViewModel = viewModel(factory = TripOptionsViewModel.Factory(tripId, tipEnabled, onBack, context))
    val tipViewModel: TipOptionsViewModel = viewModel(factory = TipOptionsViewModel.Factory(tripId))

    // The launcher has to be registered during composition, so it is created here and passed down
    // to `launchSquare`; every activity result, including cancellations, goes to the view model.
    val squarePosLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        viewModel.onSquareActivityResult(it)
    }

    // Keyed on Unit, so this runs once when the screen enters composition and cleans up once when
    // it leaves. Every branch must end with `onDispose`, hence the empty one on older versions.
    DisposableEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Activity.ScreenCaptureCallback exists only from API 34, which is why it is built
            // inside the version check.
            val callback = Activity.ScreenCaptureCallback {
                viewModel.onScreenshotAttempt()
            }
            // The main executor delivers the callback on the UI thread. The same callback instance
            // must be kept so that unregistering in `onDispose` removes it.
            activity?.registerScreenCaptureCallback(context.mainExecutor, callback)
            onDispose { activity?.unregisterScreenCaptureCallback(callback) }
        } else {
            onDispose { }
        }
    }

    // BaseView receives both view models and calls the content lambda with the main ui state and
    // the secondary view models' data. `onViewEffect` turns one-shot effects into the Square or
    // PayPal Here launch.
    BaseView(
        testTag = "trip_options_screen",
        viewModel = viewModel,
        secondaryViewModels = listOf(tipViewModel),
        navController = navHostController,
        onViewEffect = {
            when (it) {
                is TripOptionsViewModel.ViewEffects.LaunchSquare ->
                    launchSquare(it.totalCost, it.currencyCode, squarePosLauncher, viewModel)
                is TripOptionsViewModel.ViewEffects.LaunchPayPalHere ->
                    launchPayPalHere(it.totalCost, context)
            }
        },
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.Close, null)
                    }
                },
            )
        },
    ) { uiState, bottomSheetData ->
        val shouldAllowScreenCapture = uiState.canTakeScreenshot
        // Keyed on the capture flag, so each change disposes the previous effect first, clearing
        // FLAG_SECURE, and then applies the new value. For example, a change from true to false
        // clears the flag, sets it again and logs the analytics event. Leaving the screen also
        // clears the flag, so it does not carry over to other screens of the same activity.
        DisposableEffect(shouldAllowScreenCapture) {
            if (activity != null) {
                if (uiState.canTakeScreenshot) {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    // Sent each time the effect starts with protection on, so it fires again after
                    // every change back to false or every re-entry into the screen.
                    AnalyticsRepository.getInstance().track("screenshot_protection", JSONObject().apply {
                        put("type", "flag_secure")
                        put("android_version", "pre_14")
                    })
                    // Passing FLAG_SECURE as both value and mask changes only that bit and leaves
                    // the other window flags alone.
                    activity.window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE,
                    )
                }
            }
            // Runs on a key change as well as on leaving, which is why the branch above has to set
            // the flag again each time.
            onDispose {
                activity?.window?.apply {
                    clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
        // Falls back to a default tip state when BaseView supplies no data or data of another
        // type, so the tip section still renders.
        val tipData = bottomSheetData.firstOrNull() as? TipOptionsUiStateData
            ?: TipOptionsUiStateData()

        // The column fills the height and scrolls, so long receipts and the map stay reachable on
        // small screens.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                text = stringResource(R.string.total),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                text = uiState.formattedTotalAmount,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayLarge,
            )

            // Once the tip is finalized only its amount is shown; a null formatted amount becomes
            // an empty string in the format argument instead of failing.
            if (tipData.isTipFinalized) {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    text = stringResource(R.string.tip_amount_with_amount, tipData.formattedTipAmount ?: ""),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    text = stringResource(R.string.add_a_tip),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Tip callbacks go to the tip view model, but the currency comes from the trip
                // state, so both view models must agree on the trip's currency.
                TipOptionsComposable(
                    tipOptions = tipData.tipOptions,
                    tipSubtitle = tipData.tipSubtitle,
                    isCustomTipDialogVisible = tipData.isCustomTipDialogVisible,
                    customTipAmountMinorUnits = tipData.customTipAmountMinorUnits,
                    currencyCode = uiState.currencyCode,
                    onCustomTipDialogDismissed = { tipViewModel.onCustomTipDialogDismissed() },
                    onCustomTipConfirmed = { tipViewModel.onCustomTipConfirmed(it) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The QR code and its spacer appear only when the view model supplies a checkout
            // state.
            val stripeState = uiState.stripeCheckoutQrCodeState
            if (stripeState != null) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    QrCodeFromState(stripeState)
                }
                Spacer(Modifier.padding(top = 8.dp))
            }
            // Every list item is followed by its own divider, including the last one.
            uiState.listItems.forEach {
                ListItemFromState(it)
                HorizontalDivider()
            }
            // The map is drawn only when a polyline list exists; an empty list is still passed
            // through to the map.
            uiState.latLngPolylineList?.let { polylineList ->
                Box(modifier = Modifier.padding(all = 8.dp), contentAlignment = Alignment.TopStart) {
                    MapViewWithPolyline(polylineList)
                }
            }
            uiState.receiptState?.let {
                ReceiptFromState(it)
            }

            // Always drawn, so the delete item stays separated even when there is no receipt or
            // map.
            HorizontalDivider()

            // The delete entry is kept apart from `listItems` so it always renders last, below the
            // receipt.
            uiState.deleteTripListItem?.let {
                ListItemFromState(it)
            }
        }

        // Read into a local so each `when` branch can use fields of its subclass, such as
        // `totalCost` and `params`, after the type check.
        val activeDialog = uiState.activeDialog
        when (activeDialog) {
            is TripOptionsDialog.AdsExplanationDialog -> AdExplanationDialog(
                onDismiss = { viewModel.onDismissAdsDialog(context) },
                onSubscribeClick = { viewModel.onSubscribeClicked() },
            )
            is TripOptionsDialog.CreditCardFeeAlertDialog -> CreditCardFeeAlertDialog { viewModel.onDismissDialog() }
            is TripOptionsDialog.MeterPayDialog -> MeterPayView(
                tripId = tripId,
                totalFare = activeDialog.totalCost,
                onDismiss = { viewModel.onDismissDialog() },
            )
            is TripOptionsDialog.EmailInputDialog -> EmailInputDialog(viewModel, uiState)
            is TripOptionsDialog.PaymentOptionsDialog -> PaymentOptionsDialog(
                onDismissRequest = viewModel::onDismissDialog,
                onSquareClicked = viewModel::onSquareClicked,
                onPayPalClicked = viewModel::onPayPalHereClicked,
                onVenmoClicked = viewModel::onVenmoQRCodePaymentClicked,
            )
            is TripOptionsDialog.VenmoQrCodeDialog -> VenmoDialog(
                qrCodeParams = activeDialog.params,
                onDismissRequest = viewModel::onDismissVenmoQrCodeDialog,
                darkTheme = resolveDarkTheme(uiState),
            )
            is TripOptionsDialog.DiscountDialog -> DiscountDialog(
                viewModel,
                activeDialog,
            ) { viewModel.onDismissDialog() }
            // Null means no dialog is open, so nothing is drawn.
            null -> Unit
        }
    }
}

/**
 * Lists the card and QR payment providers. Its only button is Cancel, placed in the confirm slot,
 * and it dismisses just like tapping outside. Choosing a provider only calls its callback, so
 * closing the dialog is left to the view model.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PaymentOptionsDialog(
    onDismissRequest: () -> Unit,
    onSquareClicked: () -> Unit,
    onPayPalClicked: () -> Unit,
    onVenmoClicked: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            FilledTonalButton(
                onClick = onDismissRequest,
                content = { Text(text = stringResource(id = android.R.string.cancel)) },
            )
        },
        title = { Text(stringResource(R.string.payment_options)) },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PaymentOptionItem("Square", onSquareClicked)
                PaymentOptionItem("PayPal Here", onPayPalClicked)
                PaymentOptionItem("Venmo", onVenmoClicked)
            }
        },
    )
}

/**
 * A plain text button per provider; the labels are literal names, not string resources.
 */
@Composable
private fun PaymentOptionItem(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, content = { Text(text = label) })
}

/**
 * Tapping outside and Cancel both call `onDismiss`; only the Subscribe button calls
 * `onSubscribeClick`.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun AdExplanationDialog(
    onDismiss: () -> Unit,
    onSubscribeClick: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FilledTonalButton(onSubscribeClick) {
                Text(stringResource(R.string.subscribe))
            }
        },
        dismissButton = {
            TextButton(onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.ads_explanation_title)) },
        text = { Text(stringResource(R.string.ads_explanation_message)) },
    )
}

/**
 * Informational only: OK and tapping outside both call the same `onDismiss`.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun CreditCardFeeAlertDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FilledTonalButton(onDismiss) {
                Text(stringResource(android.R.string.ok))
            }
        },
        title = { Text(stringResource(R.string.credit_card_fee_title)) },
        text = { Text(stringResource(R.string.credit_card_fee_message)) },
    )
}

/**
 * Hands the fare to the PayPal Here app through a deep link carrying a one-item invoice, or offers
 * its store page when no app can handle the link. The repository's current currency must be set,
 * or `!!` throws. The analytics event is sent before the check for the app.
 */
private fun launchPayPalHere(totalCost: Float, context: Context) {
    val currency = CurrencyRepository.getInstance().currency.value!!
    AnalyticsRepository.getInstance().track("credit_card", JSONObject().apply {
        put("type", "paypal")
    })

    // A single line item with quantity 1.0 priced at the whole fare, in the repository's currency
    // code.
    val invoice = ProPayPalInvoice().apply {
        addItemWithName("Meter App Transaction", "Transaction from Meter App", totalCost.toDouble(), 1.0)
        currencyCode = currency.currencyCode
    }

    val urlTypeValue = "cash,card,paypal"

    // MessageFormat treats single quotes and braces in the pattern as syntax, so this template
    // must not gain either; {0} to {2} are filled by position below.
    val urlTemplate = "paypalhere://takePayment/v2?accepted={0}&returnUrl={1}&invoice={2}&step=choosePayment"
    // Percent-encoded once so the whole return URL, brace placeholders included, travels as a
    // single query value and its `&` and `?` do not split the outer query.
    val urlScheme = Uri.encode("pphsample://handleResponse/?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&Email={Email}&TxId={TxId}&GrandTotal={GrandTotal}")

    val paymentUrl = MessageFormat.format(
        urlTemplate,
        Uri.encode(urlTypeValue),
        urlScheme,
        ProPayPalInvoice.Converter.serializeToUrlEncodedJSonString(invoice),
    )
    val uri = Uri.parse(paymentUrl)

    val paymentIntent = Intent(Intent.ACTION_VIEW, uri)
    // A null result means no installed activity accepts the link, so the user gets an install
    // prompt instead of a crash from `startActivity`.
    if (context.packageManager.resolveActivity(paymentIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
        context.startActivity(paymentIntent)
    } else {
        // A View-system dialog built directly on the context, outside Compose state, so it does
        // not appear in `activeDialog` and the view model does not know it is open.
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        dialogBuilder
            .setTitle(R.string.paypal_here_app_not_found)
            .setMessage(R.string.install_from_google_play)

        dialogBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            // Send them to the Google Play store.
            val googlePlayIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.paypal.here"),
            )
            context.startActivity(googlePlayIntent)
            dialog.dismiss()
        }
        dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        dialogBuilder.show()
    }
}

/**
 * Two selectable labels; list position fixes the type string, index 0 being "percentage" and index
 * 1 being "fixed". Selection is a plain string comparison, so with type "fixed" the dollar label
 * is bold at full opacity and the percent label is dimmed to 0.6 alpha. Any other type string
 * leaves both unselected.
 */
@Composable
private fun DiscountTypeSelector(
    type: String,
    onTypeChanged: (String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(
            stringResource(R.string.percentage_symbol) to stringResource(R.string.percentage),
            stringResource(R.string.currency_symbol_dollar) to stringResource(R.string.dollars),
        ).forEachIndexed { index, (symbol, label) ->
            val chipType = if (index == 0) "percentage" else "fixed"
            val isSelected = type == chipType
            Row(
                modifier = Modifier.clickable { onTypeChanged(chipType) }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    symbol,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isSelected) 1f else 0.6f),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isSelected) 1f else 0.6f),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * One text field serves both discount modes. Edits go to `percentageText` or `fixedText` depending
 * on the current type, so each mode keeps its own text when the user switches. Only fixed mode
 * shows a leading dollar sign, and only percentage mode shows a trailing percent sign.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun DiscountDialogContent(
    data: TripOptionsDialog.DiscountDialog,
    fixedText: String,
    viewModel: TripOptionsViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 16.dp),
            contentAlignment = Alignment.TopStart) {
            DiscountTypeSelector(
                type = data.type,
                onTypeChanged = { viewModel.onDiscountDialogValuesChanged(type = it) },
            )
        }

        OutlinedTextField(
            value = fixedText,
            onValueChange = {
                if (data.type == "percentage") {
                    viewModel.onDiscountDialogValuesChanged(percentageText = it)
                } else {
                    viewModel.onDiscountDialogValuesChanged(fixedText = it)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.discount_amount)) },
            leadingIcon = if (data.type == "fixed") ({
                Text(stringResource(R.string.currency_symbol_dollar))
            }) else null,
            trailingIcon = if (data.type == "percentage") ({
                Text(stringResource(R.string.percentage_symbol))
            }) else null,
            supportingText = if (data.hasValidationError && data.validationErrorMessageRes != null) ({
                Text(stringResource(data.validationErrorMessageRes), color = MaterialTheme.colorScheme.error)
            }) else null,
            isError = data.hasValidationError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // In fixed mode the hint shows the current total with two decimals in the default locale,
        // so 12.5 displays as "12.50".
        Text(
            text = if (data.type == "percentage") stringResource(R.string.maximum_percentage) else stringResource(R.string.current_total_amount, String.format("%.2f", data.currentTotal)),
            modifier = Modifier.padding(start = 16.dp, top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The reason is sent to the view model on each change regardless of the discount type.
        OutlinedTextField(
            value = data.reason,
            onValueChange = { viewModel.onDiscountDialogValuesChanged(reason = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.reason)) },
            maxLines = 2,
        )
    }
}

/**
 * Passes the text of whichever mode is active to the content, despite the name `fixedText`. Delete
 * is offered only for an existing discount. While `isLoading` is true, both buttons are disabled
 * and show a spinner, and Confirm also needs `isConfirmEnabled`. There is no dismiss button, so
 * closing without acting works only by tapping outside.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun DiscountDialog(
    viewModel: TripOptionsViewModel,
    discountDialog: TripOptionsDialog.DiscountDialog,
    onDismiss: () -> Unit,
) {
    val fixedText = if (discountDialog.type == "percentage") discountDialog.percentageText else discountDialog.fixedText

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (discountDialog.existingDiscountId != null) {
                    OutlinedButton(
                        onClick = { viewModel.onDiscountDeleteTapped() },
                        enabled = !discountDialog.isLoading,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                    ) {
                        if (discountDialog.isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.error, strokeWidth = 2.dp)
                        } else {
                            Text(stringResource(R.string.delete))
                        }
                    }
                }
                FilledTonalButton(
                    onClick = { viewModel.onDiscountConfirmTapped() },
                    enabled = !discountDialog.isLoading && discountDialog.isConfirmEnabled,
                ) {
                    if (discountDialog.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.confirm))
                    }
                }
            }
        },
        title = { Text(stringResource(R.string.discount)) },
        text = { DiscountDialogContent(discountDialog, fixedText, viewModel) },
    )
}

/**
 * Validity is recomputed only when the address changes. The error colour appears only for
 * non-empty invalid input, so an empty field is not red even though OK stays disabled. Submitting
 * sends the current state value to the view model.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun EmailInputDialog(
    viewModel: TripOptionsViewModel,
    viewState: TripOptionsUiState,
) {
    val emailAddress = viewState.emailDialogInputValue

    fun onSubmit() {
        viewModel.onEmailReceiptSendTapped(viewState.emailDialogInputValue)
    }

    val isValid = remember(emailAddress) { Patterns.EMAIL_ADDRESS.toRegex().matches(emailAddress) }
    AlertDialog(
        onDismissRequest = viewModel::onDismissDialog,
        title = { Text(stringResource(R.string.email_receipt)) },
        text = {
            TextField(
                value = viewState.emailDialogInputValue,
                onValueChange = viewModel::onEmailInputValueChanged,
                label = { Text(stringResource(R.string.email)) },
                isError = !isValid && viewState.emailDialogInputValue.isNotEmpty(),
            )
        },
        confirmButton = {
            FilledTonalButton(
                onClick = { onSubmit() },
                enabled = isValid,
                content = { Text(text = stringResource(id = android.R.string.ok)) },
            )
        },
        dismissButton = {
            TextButton(onClick = viewModel::onDismissDialog, content = { Text(text = stringResource(id = android.R.string.cancel)) })
        },
    )
}

/**
 * Converts the fare to whole minor units and starts Square's point-of-sale app for the charge.
 * Each default fraction digit multiplies by 10, so 12.34 with two digits gives about 1234.0, and
 * `roundToInt` absorbs float error to 1234; with zero digits the amount is used as is. The digits
 * come from the repository's currency but the code comes from the argument, so the two must match.
 * `CurrencyCode.valueOf` throws for any code not defined in that enum.
 */
private fun launchSquare(totalCost: Float, currencyCode: String, squarePosLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, viewModel: TripOptionsViewModel) {
    val currency = CurrencyRepository.getInstance().currency.value!!
    AnalyticsRepository.getInstance().track("credit_card", JSONObject().apply {
        put("type", "square")
    })
    var amountAtomic = totalCost

    // Convert the amount to the currency's minor units.
    repeat(times = currency.defaultFractionDigits) {
        amountAtomic *= 10
    }

    val chargeRequest = ChargeRequest.Builder(amountAtomic.roundToInt(), CurrencyCode.valueOf(currencyCode))
        .build()

    try {
        // Only a missing Square app is caught: it is reported and the view model is told. Any
        // other exception from building or launching the intent propagates.
        squarePosLauncher.launch(viewModel.posClient.createChargeIntent(chargeRequest))
    } catch (e: ActivityNotFoundException) {
        SentryCrashReporter.report(e)
        viewModel.onLaunchSquareError()
    }
}
