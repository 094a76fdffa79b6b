/*
 * Builds the Compose screen shown after a trip, where the driver sees the fare total, picks or
 * types a tip, collects payment and shares a receipt. TripOptionsScreen collects its flows from
 * SendReceiptViewModel and passes values and callbacks down to the smaller composables here. Every
 * button or dialog action goes back to the view model, and its flows then recompose the screen
 * with the new total, tip and receipt. Dialog visibility is split between the view model (email
 * input, ad explanation) and local remembered state (custom tip, payment options, card-fee
 * notice). Money amounts use a per-currency count of fraction digits from CurrencyAmountUntilUtil,
 * falling back to two.
 */
package midanix.ridemeter.receipt

import android.content.Intent
import android.icu.text.DecimalFormat
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MultiChoiceSegmentedButtonRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material.Chip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import midanix.ridemeter.R
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.fees.MapViewWithPolyline
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.StripeCheckoutSession
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.common.util.generateQRCode
import java.util.Locale

/**
 * Shows a dialog where the user types a tip amount that is passed to the view model. It draws
 * nothing while showDialog is false, so the caller can place it on every recomposition and open it
 * by setting that shared state to true. The typed text is kept in remembered state, so it is still
 * there when the dialog is closed and reopened while this composable stays in composition.
 */
@Composable
fun CustomTipDialog(
    decimalPlaces: Int,
    viewModel: SendReceiptViewModel,
    showDialog: MutableState<Boolean>
) {
    val context = LocalContext.current
    var tipAmount by remember { mutableStateOf("") }
    // The formatter is rebuilt on each recomposition and fixed to exactly decimalPlaces fraction
    // digits. For example, an entry of 5 becomes 5.00 with two places and 5 with zero places,
    // before Utils.stringToFloat turns it back into a number for mutateTip.
    val format = DecimalFormat()
    format.maximumFractionDigits = decimalPlaces
    format.minimumFractionDigits = decimalPlaces
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text(text = stringResource(R.string.custom_tip)) },
            text = {
                OutlinedTextField(
                    value = tipAmount,
                    onValueChange = { newValue ->
                        // Reject input with more fraction digits than the currency allows.
                        if (newValue.substringAfter('.', "").length <= decimalPlaces) {
                            // The check counts only the digits after a period, so input with no
                            // period passes at any length. With zero decimal places, 5. is still
                            // accepted, but 5.1 is refused.
                            tipAmount = newValue
                        }
                    },
                    label = { Text(text = stringResource(R.string.add_a_tip)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        tipAmount.toDoubleOrNull()?.let { amount ->
                            viewModel.mutateTip(context, Utils.stringToFloat(context, format.format(amount)))
                        }
                        showDialog.value = false
                    }
                ) {
                    Text(text = stringResource(R.string.apply))
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDialog.value = false }) {
                    Text(text = stringResource(R.string.cancel))
                }
            }
        )
    }
}

/**
 * Lays out the whole screen: a top bar, a loading spinner and a scrolling column with the total,
 * the tip controls, the checkout QR or paid notice, the action rows, the route map and the
 * receipt. It also places every dialog above that column, and each dialog shows only when its own
 * flag is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripOptionsScreen(viewModel: SendReceiptViewModel) {
    // Flows read with collectAsState make the screen recompose when they emit. Plain properties
    // such as shouldShowBackButton and isMinimumFareEnabled are read as they stand and do not
    // cause a recomposition on their own.
    val html = viewModel.htmlReceipt.collectAsState().value
    val shouldShowBackButton = viewModel.shouldShowBackButton
    val isEmailDialogOpen by viewModel.isEmailInputDialogOpen.collectAsState()
    val isTenPercentTipSelected by viewModel.isTenPercentTipSelected.collectAsState()
    val isFifteenPercentTipSelected by viewModel.isFifteenPercentTipSelected.collectAsState()
    val isTwentyPercentTipSelected by viewModel.isTwentyPercentTipSelected.collectAsState()
    val tipFee by viewModel.tipFee.collectAsState()
    val totalAmount by viewModel.totalAmount.collectAsState()
    val tipAmount = viewModel.tipAmount.collectAsState().value

    val loading by viewModel.loading.collectAsState()
    val shouldAutoOpen = viewModel.receiptRenderRequested.collectAsState().value
    val isMinimumFareEnabled = viewModel.isMinimumFareEnabled
    // The initial values given here apply until each flow first emits, so the checkout section
    // starts empty, the currency starts as usd and the checkout button starts hidden.
    val stripeUrl = viewModel.stripeCheckoutUrl.collectAsState(initial = null).value
    val stripeSession by viewModel.stripeCheckoutSession.collectAsState(initial = null)
    val points by viewModel.latLngPolylineList.collectAsState()
    val currency by viewModel.currency.collectAsState(initial = "usd")
    val receipt by viewModel.receiptInfoFlow.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val shouldShowStripeCheckoutButton by viewModel.shouldShowStripeCheckoutButton.collectAsState(false)
    val inDarkTheme = isSystemInDarkTheme()
    val showAds = !InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState().value &&
        !InAppPurchaseUtil.instance.isAdFreeEnabled.collectAsState().value
    var emailInputValue by remember { mutableStateOf(TextFieldValue("")) }
    var showPaymentDialog by remember { mutableStateOf(false) }
    // This is kept as a MutableState object rather than a delegated var, so the same object can be
    // handed to CustomTipDialog, which both reads it and clears it.
    val showCustomTipDialog = remember { mutableStateOf(false) }
    val shouldShowAdDialog by viewModel.showAdsDialogFlow.collectAsState()

    // The state is destructured into a value and a setter, so that only the setter is handed to
    // StripeCheckoutInfo, which opens the card-fee notice when its caption is tapped.
    val (showIsDialogOpen, setIsDialogOpen) = remember { mutableStateOf(false) }
    // Worked example: a currency of USD is lowercased to usd and looked up in the map. A code that
    // is absent from the map gives 2 places, and that count limits the custom tip input.
    val decimalPlaces = CurrencyAmountUntilUtil.currencyDecimalMap[currency!!.lowercase(Locale.getDefault())] ?: 2
    // This is called on every recomposition, before the main layout, and it emits nothing unless
    // showCustomTipDialog is true.
    CustomTipDialog(decimalPlaces, viewModel, showCustomTipDialog)


    if (shouldShowAdDialog) {
        AdExplanationDialog(onDismiss = viewModel::dismissAdsDialog,
            onSubscribeClick = viewModel::onSubscribeClicked)
    }
    if (showIsDialogOpen) {
        // CreditCardFeeAlertDialog checks the same flag again internally, and it closes by calling
        // setIsDialogOpen(false) on this local state.
        CreditCardFeeAlertDialog(showIsDialogOpen, setIsDialogOpen = setIsDialogOpen)
    }

    // The provider callbacks go straight to the view model. Picking a provider does not clear
    // showPaymentDialog, so the dialog closes only through dismissal or its Cancel button.
    if (showPaymentDialog) {
        PaymentOptionsDialog(
            onDismissRequest = { showPaymentDialog = false },
            onSquareClicked = viewModel::onSquareClicked,
            onPayPalClicked = viewModel::onPayPaylHereClicked,
            onVenmoClicked = viewModel::onVenmoQRCodePaymentClicked
        )
    }
    // Send passes the typed text and the minimum-fare flag to the view model, then closes the
    // dialog. emailInputValue lives in remembered state, so the text is still there when the
    // dialog is reopened.
    if (isEmailDialogOpen) {
        AlertDialog(
            onDismissRequest = { viewModel.closeEmailInputDialog() },
            title = { Text(text = stringResource(R.string.email_addresses_optional)) },
            text = {
                TextField(
                    value = emailInputValue,
                    onValueChange = { emailInputValue = it },
                    label = { Text(text = stringResource(R.string.email_receipt)) }
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.onSendEmailReceipt(emailInputValue.text, isMinimumFareEnabled); viewModel.closeEmailInputDialog() }) {
                    Text(text = stringResource(R.string.send))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.closeEmailInputDialog() }) {
                    Text(text = stringResource(R.string.cancel))
                }
            }
        )
    }
    val context = LocalContext.current

    // The outer column holds the fixed top bar and the spinner. The inner column takes the
    // remaining height through weight(1f) and scrolls, so the bar stays in place while the content
    // moves.
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Exactly one of the two icon slots is filled: a back arrow at the start when
        // shouldShowBackButton is true, and a close icon at the end otherwise. Both icons call
        // onBackPressed.
        TopAppBar(title = { Text(text = stringResource(R.string.rider_paid_snapped)) },
            navigationIcon = {
                if (shouldShowBackButton) { // This is TopAppBar.navigationIcon.
                    IconButton(onClick = viewModel::onBackPressed) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            },
            actions = {
                if (!shouldShowBackButton) { // This is TopAppBar.actions.
                    IconButton(onClick = viewModel::onBackPressed) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "close dialog")
                    }
                }
            }
        )

        // While loading is true, the spinner sits above the scrolling content, and the tip
        // segments and the custom-tip chip are disabled through the !loading arguments below.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(8.dp).size(32.dp).align(Alignment.CenterHorizontally))
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.total), modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(totalAmount, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.displayLarge)

            Text(stringResource(R.string.add_a_tip), modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
            // The row reflects the view model's tip flags and tipFee, and each tap goes back to
            // the view model along with the context.
            TipOptionsSegmentedButton(viewModel, isTenPercentTipSelected, isFifteenPercentTipSelected, isTwentyPercentTipSelected, tipFee, !loading, context)
            // The chip label shows the current tip amount once the view model holds one, and the
            // plain custom-tip label while tipAmount is null.
            SuggestionChip(onClick = { showCustomTipDialog.value = true },
                label = { if (tipAmount != null) Text(text = stringResource(R.string.tip_amount_with_amount, tipAmount)) else Text(text = stringResource(R.string.custom_tip)) },
                modifier = Modifier.padding(top = 8.dp).align(Alignment.CenterHorizontally), enabled = !loading,
                icon = { Icon(imageVector = Icons.Outlined.AddCircleOutline, contentDescription = null) })
            if (shouldShowStripeCheckoutButton) {
                StripeCheckoutInfo(stripeSession, viewModel.tripId, context, inDarkTheme, setIsDialogOpen = setIsDialogOpen)
            }
            Spacer(modifier = Modifier.padding(top = 8.dp))
            // The receive-payment row appears when there is no profile, when the profile has no
            // account list, or when the first account does not have charges enabled. An empty
            // account list makes firstOrNull return null, which also counts as not enabled.
            val stripeAccount = profile?.stripe_account?.firstOrNull()
            if (profile == null || profile?.stripe_account == null || stripeAccount?.charges_enabled != true) {
                HorizontalDivider()
                // This row shows a badge reading 1 and no pro chip, because showLabel is false.
                FullWidthTextButton(Icons.Outlined.Paid, stringResource(R.string.receive_payment), action = viewModel::onReceivePaymentClicked, showLabel = false, showBadge = true)
            }

            HorizontalDivider()
            // With showLabel set to true, this row and the two below it show a pro chip whenever
            // Meter Pro is not enabled, and tapping the chip runs the same action as the row.
            FullWidthTextButton(Icons.Outlined.AddCircleOutline, stringResource(R.string.add_fee), action = viewModel::onAddFeeClicked, showLabel = true)

            HorizontalDivider()
            FullWidthTextButton(Icons.Outlined.Email, stringResource(R.string.email_receipt), action = viewModel::onSendButtonClicked, showLabel = true)

            HorizontalDivider()
            FullWidthTextButton(Icons.Outlined.Menu, stringResource(R.string.other_options), action = { showPaymentDialog = true }, showLabel = true)

            HorizontalDivider()
            // The route map is drawn only once the view model has produced a list of points.
            if (points != null) {
                Box(modifier = Modifier.padding(8.dp)) {
                    MapViewWithPolyline(points!!)
                }
            }

            // The receipt card appears once receiptInfoFlow holds a value. Before that, a share
            // button is offered only when no profile is loaded, so a loaded profile with no
            // receipt yet shows neither.
            if (receipt != null) {
                ReceiptComponent(receipt!!, currency!!)
            } else if (profile == null) {
                Button(onClick = viewModel::showReceipt, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(text = stringResource(R.string.share_receipt))
                }
            }
        }
    }
}

/**
 * Shows the dialog every time it is called, so the caller decides whether to place it. Both
 * callbacks are passed straight through, which means Subscribe does not close the dialog unless
 * the caller's handler does.
 */
@Composable
fun AdExplanationDialog(
    onDismiss: () -> Unit,
    onSubscribeClick: () -> Unit,
) {
    AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(text = stringResource(id = R.string.for_the_love_of_god_subscribe_to_snapped_to_disable_ads))
            },
            text = {
                Text(text = stringResource(id = R.string.these_ads_are_so_stupid_you_pay_for_absolutely_nothing_and_get_nothing), textAlign = TextAlign.Center)
            },
            confirmButton = {
                TextButton(onClick = onSubscribeClick) {
                    Text(text = stringResource(id = R.string.subscribe))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text(text = stringResource(id = R.string.dismiss))
                }
            }
    )
}

/**
 * Shows a notice about a possible extra processing fee while isDialogOpen is true. Both dismissal
 * and the confirm button report false through setIsDialogOpen, so the caller's state decides when
 * the notice actually disappears.
 */
@Composable
fun CreditCardFeeAlertDialog(isDialogOpen: Boolean, setIsDialogOpen: (Boolean) -> Unit) {
    if (isDialogOpen) {
        AlertDialog(
                onDismissRequest = { setIsDialogOpen(false) },
                text = { Text(text = stringResource(id = R.string.you_may_be_charged_an_additional_processing_fee)) },
                confirmButton = {
                    Button(onClick = { setIsDialogOpen(false) }) {
                        Text(text = stringResource(id = R.string.got_it))
                    }
                }
        )
    }
}

/**
 * A full-width row button made of an icon, the text (optionally wrapped in a badge reading 1), a
 * flexible spacer and, when showLabel is set and Meter Pro is off, a pro chip. The padding is
 * zeroed, so the row lines up with the dividers placed between the buttons.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FullWidthTextButton(icon: ImageVector, text: String, action: () -> Unit, showLabel: Boolean, showBadge: Boolean = false) {
    TextButton(
        onClick = action,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp)
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        if (showBadge) {
            BadgedBox(badge = { Badge { Text("1") } }) {
                Text(text)
            }
        } else {
            Text(text)
        }
        // The spacer pushes the chip to the far end. Giving it the chip's minimum height keeps
        // rows with and without a chip at the same height.
        Spacer(modifier = Modifier.weight(1f).height(ChipDefaults.MinHeight))
        if (showLabel && !InAppPurchaseUtil.instance.isMeterProEnabled.value) {
            Chip(
                onClick = {
                    action()
                },
                enabled = true
            ) {
                Text(text = stringResource(id = R.string.pro))
            }
        }
    }
}

/**
 * Lists three fixed provider labels, each wired to its own callback. Choosing one does not call
 * onDismissRequest, so closing the dialog after a choice is left to the caller.
 */
@Composable
fun PaymentOptionsDialog(
    onDismissRequest: () -> Unit,
    onSquareClicked: () -> Unit,
    onPayPalClicked: () -> Unit,
    onVenmoClicked: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(R.string.other_options)) },
        text = {
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PaymentOptionItem("Square", onSquareClicked)
                PaymentOptionItem("PayPal Here", onPayPalClicked)
                PaymentOptionItem("Venmo", onVenmoClicked)
            }
        },
        confirmButton = {
            TextButton(onClick = { onDismissRequest() }) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

/**
 * Shows a paid notice with the amount when the session is paid. Otherwise it shows a QR code for a
 * payment link and a caption that opens the card-fee notice. When the session is unpaid or null
 * and no link results, nothing is drawn.
 */
@Composable
private fun StripeCheckoutInfo(
        stripeInfo: StripeCheckoutSession?,
        tripId: String?, context: Context,
        isDarkTheme: Boolean,
        setIsDialogOpen: (Boolean) -> Unit) {
    if (stripeInfo?.is_paid == true) {
        val decimalPlaces = CurrencyAmountUntilUtil.currencyDecimalMap[stripeInfo.currency.lowercase()] ?: 2
        // amount_total is in the currency's smallest unit and is divided by ten to the power of
        // its fraction digits. For example, 2550 with 2 places gives 25.5, and 2550 with 0 places
        // stays 2550.
        val amountWithCurrency = stripeInfo.amount_total / Math.pow(10.0, decimalPlaces.toDouble())
        val currencySymbol = Currency.getInstance(stripeInfo.currency.uppercase()).symbol
        // The number is formatted with the device locale's currency format, and that locale's
        // currency symbol is then replaced with the session currency's symbol. For example, a
        // device set to dollars shows a euro session as €25.50 rather than $25.50.
        val formattedAmount = NumberFormat.getCurrencyInstance().format(amountWithCurrency).replace(NumberFormat.getCurrencyInstance().currency?.symbol ?: "", currencySymbol)
        val testLinkMaybe = "https://dashboard.stripe.com/dashboard"
        val stripeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(testLinkMaybe))
        // Tapping the paid notice opens the prepared ACTION_VIEW intent through ContextCompat.
        Text(stringResource(R.string.rider_paid_for_ride_through_stripe_amount, formattedAmount),
                modifier = Modifier.clickable { ContextCompat.startActivity(context, stripeIntent, null) },
                style = MaterialTheme.typography.titleLarge,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold)
    } else {
        // The remote-config flag chooses the link. When the flag is on, the link is a trip page
        // built from tripId. When it is off, the link is the session's checkout URL, which is null
        // when the session itself is null.
        val link = if (FirebaseRemoteConfig.getInstance().getBoolean("meter_rider_console_enabled")) {
            "https://trips.example/rider/trip/$tripId"
        } else {
            stripeInfo?.stripe_checkout_url
        }

        link?.let { l ->
            val sizePx = with(LocalDensity.current) { 180.dp.toPx() }.toInt()
            val bitmap = generateQRCode(l, sizePx, sizePx, isDarkTheme)
            val qrCodeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(l))
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Tapping the code opens the same link with an ACTION_VIEW intent, so the payment
                // page can also be used on this device.
                Image(
                    bitmap.asImageBitmap(),
                    contentDescription = stringResource(id = R.string.qr_code),
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f), shape = RoundedCornerShape(8.dp))
                        .clickable { ContextCompat.startActivity(context, qrCodeIntent, null) }
                )
            }

            // Tapping this caption sets the caller's card-fee flag to true, which shows
            // CreditCardFeeAlertDialog on the parent screen.
            Text(stringResource(R.string.scan_to_pay_with_credit_card_apple_pay_google_pay),
                modifier = Modifier.fillMaxWidth().clickable { setIsDialogOpen(true) },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)

            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Renders a receipt card: a header with the title and each metadata line, then one row per line
 * item followed by the total. Each amount is converted from its stored unit amount for
 * currencyCode and formatted for the device.
 */
@Composable
fun ReceiptComponent(receiptInfo: ReceiptInfo, currencyCode: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider()
        Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
            Icon(imageVector = Icons.Default.Receipt, contentDescription = null)
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { // Grouping metadata
                Text(receiptInfo.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                receiptInfo.metadata_titles.forEach { title ->
                    Text(title, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        (receiptInfo.line_items + receiptInfo.total).forEach { lineItem ->
            val amountWithCurrency = CurrencyAmountUntilUtil.convertToDouble(currencyCode, lineItem.unitAmount)
            // The total is appended to the line items, so it goes through the same convertToDouble
            // and Utils.formatCurrency steps and is drawn last in the same row style. It is set
            // apart from the items only by its position.
            val formattedAmount = Utils.formatCurrency(amountWithCurrency, LocalContext.current)
            HorizontalDivider()
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(lineItem.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                // The weighted spacer takes the free width, so the name stays at the start and the
                // amount sits at the end of each row.
                Spacer(Modifier.weight(1f))
                Text(formattedAmount, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.End)
            }
        }
    }
}

/**
 * A single text button for one provider label, used by PaymentOptionsDialog.
 */
@Composable
fun PaymentOptionItem(paymentOption: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(paymentOption)
    }
}

/**
 * Shows four segmented buttons for 0, 10, 15 and 20 percent tips. Their checked states come from
 * the view model rather than local state, so a tap shows as selected only after the view model
 * updates its flags. A tipFee set without any of the three percentage flags leaves all four
 * segments unchecked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TipOptionsSegmentedButton(
    model: SendReceiptViewModel,
    isTenPercentTipSelected: Boolean,
    isFifteenPercentTipSelected: Boolean,
    isTwentyPercentTipSelected: Boolean,
    tipFee: Fee?, isEnabled: Boolean,
    context: Context) {
    // itemShape(index, 4) rounds the outer ends of the first and last segments, so the indices
    // must stay 0 to 3 and the count must change if a segment is added or removed.
    MultiChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // onCheckedChange ignores the new checked value and always calls the same handler, so
        // tapping a segment that is already checked calls that handler again.
        SegmentedButton(
                checked = !isTenPercentTipSelected && !isTwentyPercentTipSelected && !isFifteenPercentTipSelected && tipFee == null,
                onCheckedChange = { model.onClearTipClicked() },
                shape = SegmentedButtonDefaults.itemShape(0, 4),
                enabled = isEnabled,
                label = { Text(stringResource(id = R.string.zero_percent)) }
        )


        SegmentedButton(
                checked = isTenPercentTipSelected,
                onCheckedChange = { model.onTenPercentTipClicked(context) },
                shape = SegmentedButtonDefaults.itemShape(1, 4),
                enabled = isEnabled,
                label = { Text(stringResource(id = R.string.ten_percent)) }
        )

        SegmentedButton(
                checked = isFifteenPercentTipSelected,
                onCheckedChange = { model.onFifteenPercentTipClicked(context) },
                shape = SegmentedButtonDefaults.itemShape(2, 4),
                enabled = isEnabled,
                label = { Text(stringResource(id = R.string.fifteen_percent)) }
        )

        SegmentedButton(
                checked = isTwentyPercentTipSelected,
                onCheckedChange = { model.onTwentyPercentTipClicked(context) },
                shape = SegmentedButtonDefaults.itemShape(3, 4),
                enabled = isEnabled,
                label = { Text(stringResource(id = R.string.twenty_percent)) }
        )
    }
}
