/*
 * Builds the trip options screen state from five flows merged by TripOptionsCombinedFlow, and
 * turns taps into dialogs, view effects and repository calls. Dialogs live in two UI state fields:
 * activeDialog for screen-specific ones and generalAlertDialog for confirm prompts;
 * onDismissDialog clears both. The three payment-app launches and the email receipt run only
 * through executeIfMeterProEnabled. Network work runs in viewModelScope, mostly on Dispatchers.IO.
 * Payment and discount handlers need currentTrip and return silently without it.
 */
package midanix.ridemeter.screens.tripoptions

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Discount
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Share
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.squareup.sdk.pos.PosClient
import com.squareup.sdk.pos.PosSdk
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.ads.InterstitialAdManager
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.QrCodeParams
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.posttripflow.ValidationResult
import midanix.ridemeter.sql.SqliteUtils

/**
 * Trip options after a ride or from history: the total, payment (Tap to Pay, Square, PayPal Here,
 * Venmo, cash), discount, email receipt, the rider trip link and deleting the trip. Tips are kept by
 * the TipOptionsViewModel beside it; every change reaches the server through TripRepository, and
 * the trip row it stores feeds the state back through TripOptionsCombinedFlow.
 */
class TripOptionsViewModel(
    val tripId: String,
    private val tipEnabled: Boolean,
    private val onClose: () -> Unit,
    val posClient: PosClient,
    internal val sqliteUtils: SqliteUtils = SqliteUtils.getInstance(),
    internal val tripRepository: TripRepository = TripRepository.getInstance(),
    internal val profileRepository: ProfileRepository = ProfileRepository.getInstance(),
    internal val adManager: InterstitialAdManager = InterstitialAdManager.getInstance(),
    private val apiService: ApiService = ApiService.getInstance(),
) : BaseViewModel<TripOptionsUiState>(
    initialState = TripOptionsUiState(primaryLoadingState = LoadingState.LOADING),
) {
    override val testTag = "trip_options"

    /**
     * Read by the payment and discount handlers, each of which returns without acting while it is
     * null. onDiscountConfirmTapped replaces it with the trip returned by a successful discount
     * call.
     */
    var currentTrip: Trip? = null
    /**
     * Passed to every total computed here and to the receipt request; it starts false.
     */
    var isMinimumFareEnabled = false

    // True while the cash payment request runs; no ad is offered meanwhile.
    private val isMarkingAsPaidCash = MutableStateFlow(false)

    /**
     * Screen-specific effects beyond the base set. The amounts are Floats in major units,
     * converted from TripCostCurrencyAmount by the payment handlers.
     */
    sealed class ViewEffects : BaseViewEffect() {
        class LaunchSquare(val totalCost: Float, val currencyCode: String) : ViewEffects()
        class LaunchPayPalHere(val totalCost: Float) : ViewEffects()
    }

    init {
        // Order matters: TripOptionsCombinedFlow reads the values by position.
        val flows: Array<Flow<*>> = arrayOf(
            sqliteUtils.getTripFlow(tripId),
            dataStoreRepository.userPreferencesFlow,
            profileRepository.stripeFinancialInfo,
            subscriptionRepository.isMeterProEnabled,
            isMarkingAsPaidCash,
        )
        // Collection runs in viewModelScope, so it stops when the view model is cleared. The view
        // model itself is passed in along with the flows.
        TripOptionsCombinedFlow(flows, this).launchIn(viewModelScope)

        // A ride that has not reached the server yet is uploaded first, since tips, discounts and
        // payments refer to the server's trip. The stored answer brings its receipt here.
        viewModelScope.launch(Dispatchers.IO) {
            // filterNotNull().first() suspends until the trip row exists, then takes one snapshot
            // and stops collecting.
            val trip = sqliteUtils.getTripFlow(tripId).filterNotNull().first()
            // A trip that already has a server_id is not uploaded again.
            if (trip.server_id == null) tripRepository.uploadTripSafely(trip)
        }
    }

    /**
     * Refetches Stripe financial info on every resume, including the return from the onboarding
     * flow started in onStripeOnboardingConfirmed.
     */
    override suspend fun screenResumedAction(context: Context) {
        profileRepository.fetchStripeFinancialInfo()
    }

    /**
     * Back navigation closes the screen through the same callback as a successful delete.
     */
    override fun onBackNavigation() {
        onClose()
    }

    /**
     * The list below the total. Payment entries show only while the trip is unpaid; Tap to Pay
     * only with the meter pay flag on.
     */
    fun buildListItems(
        trip: Trip?,
        stripeFinancialInfo: ApiService.StripeFinancialInfoResponse?,
        isMeterPayEnabled: Boolean,
        isTapToPaySupported: Boolean,
    ): List<ListItemState> {
        // Without a trip nothing is listed, not even the email and share entries.
        if (trip == null) return emptyList()
        val items = mutableListOf<ListItemState>()
        // A paid trip gives three items: Paid, email and share. An unpaid one gives five, or six
        // when both Tap to Pay conditions hold.
        if (trip.is_paid) {
            // supportingText is omitted when payment_method is null.
            items += ListItemState(
                testTag = "trip_paid_list_item",
                headlineText = StringWrapper.fromResource(R.string.paid),
                supportingText = trip.payment_method?.let { StringWrapper.fromString(it.toString()) },
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Paid),
            )
        } else {
            // Tap to Pay needs both the flag and device support. stripeFinancialInfo is captured
            // now and checked only when tapped.
            if (isMeterPayEnabled && isTapToPaySupported) {
                items += ListItemState(
                    testTag = "tap_to_pay_list_item",
                    headlineText = StringWrapper.fromResource(R.string.tap_to_pay),
                    leadingIcon = IconWrapper.fromVector(Icons.Outlined.Nfc),
                    onClick = { onTapToPayTapped(stripeFinancialInfo) },
                )
            }
            items += ListItemState(
                testTag = "payment_options_list_item",
                headlineText = StringWrapper.fromResource(R.string.payment_options),
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Payments),
                onClick = ::onPaymentOptionsTapped,
            )
            items += ListItemState(
                testTag = "mark_as_paid_cash_list_item",
                headlineText = StringWrapper.fromResource(R.string.cash),
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Paid),
                onClick = ::onMarkAsPaidWithCashTapped,
            )
            items += ListItemState(
                testTag = "discount_list_item",
                headlineText = StringWrapper.fromResource(R.string.discount),
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Discount),
                onClick = ::onDiscountTapped,
            )
        }
        // Email receipt and share link are listed whether or not the trip is paid.
        items += ListItemState(
            testTag = "email_receipt_list_item",
            headlineText = StringWrapper.fromResource(R.string.email_receipt),
            leadingIcon = IconWrapper.fromVector(Icons.Outlined.Email),
            onClick = ::onEmailReceiptTapped,
        )
        items += ListItemState(
            testTag = "share_trip_link_list_item",
            headlineText = StringWrapper.fromResource(R.string.share_trip_link),
            leadingIcon = IconWrapper.fromVector(Icons.Outlined.Share),
            onClick = ::onShareTripLinkTapped,
        )
        return items
    }

    /**
     * Uses fromTrip's remaining defaults, unlike the discount total, which passes includeTips =
     * false.
     */
    private fun totalCost(trip: Trip): TripCostCurrencyAmount =
        TripCostCurrencyAmount.fromTrip(trip, isMinimumFareEnabled)

    /**
     * Replaces only activeDialog. A general alert already showing stays until onDismissDialog
     * clears both.
     */
    private fun setDialog(dialog: TripOptionsDialog?) {
        updateUiState { it.copy(activeDialog = dialog) }
    }

    fun onDismissDialog() {
        updateUiState { it.copy(activeDialog = null, generalAlertDialog = null) }
    }

    // --- Payment ---

    private fun onTapToPayTapped(stripeFinancialInfo: ApiService.StripeFinancialInfoResponse?) {
        val trip = currentTrip ?: return
        // A pending onboarding URL means Stripe onboarding is not finished, so its prompt comes
        // instead of the reader.
        if (stripeFinancialInfo?.account?.onboardingUrl != null) {
            updateUiState {
                it.copy(
                    generalAlertDialog = GeneralAlertDialog(
                        titleRes = R.string.complete_stripe_onboarding,
                        messageRes = R.string.stripe_onboarding_message,
                        isConfirmButtonVisible = true,
                        onConfirmButtonTapped = ::onStripeOnboardingConfirmed,
                        confirmButtonStringRes = R.string.onboard_to_stripe,
                        isDismissButtonVisible = true,
                        onDismissButtonTapped = ::onDismissDialog,
                        onDismissRequest = ::onDismissDialog,
                        testTag = "trip_options_stripe_onboarding_dialog",
                    ),
                )
            }
        } else {
            // The meter pay dialog gets the total in minor units, while the other payment launches
            // get major units.
            setDialog(TripOptionsDialog.MeterPayDialog(totalCost(trip).minorUnits))
        }
    }

    private fun onStripeOnboardingConfirmed() {
        // The order is: close the prompt, mark Stripe info for refresh on the next request, then
        // start onboarding. screenResumedAction makes that next request on return.
        onDismissDialog()
        profileRepository.forceRefreshStripeFinancialInfoNextRequest()
        sendViewEffect(BaseViewEffect.ShowStripeOnboardingFlow)
    }

    fun onPaymentOptionsTapped() {
        setDialog(TripOptionsDialog.PaymentOptionsDialog)
    }

    fun onSquareClicked() {
        val trip = currentTrip ?: return
        // The options dialog is closed before the paywall check, so it is gone even when the
        // paywall runs instead of Square.
        onDismissDialog()
        executeIfMeterProEnabled(placement = "payment_options_paywall") {
            val cost = totalCost(trip)
            // LaunchSquare gets the amount in major units plus the trip's currency code;
            // LaunchPayPalHere gets only the amount.
            sendViewEffect(ViewEffects.LaunchSquare(cost.toMajorUnits().toFloat(), cost.currencyCode))
        }
    }

    fun onSquareActivityResult(result: ActivityResult) {
        // Any result code other than RESULT_OK, including a failure, is tracked as
        // square_payment_cancelled.
        val outcome = if (result.resultCode == Activity.RESULT_OK) "success" else "cancelled"
        analyticsRepository.track("square_payment_$outcome")
    }

    fun onLaunchSquareError() {
        analyticsRepository.track("square_app_not_found")
        sendToast(R.string.install_from_google_play)
    }

    fun onPayPalHereClicked() {
        val trip = currentTrip ?: return
        onDismissDialog()
        executeIfMeterProEnabled(placement = "payment_options_paywall") {
            sendViewEffect(ViewEffects.LaunchPayPalHere(totalCost(trip).toMajorUnits().toFloat()))
        }
    }

    fun onVenmoQRCodePaymentClicked() {
        val trip = currentTrip ?: return
        onDismissDialog()
        executeIfMeterProEnabled(placement = "payment_options_paywall") {
            viewModelScope.launch {
                val venmoName = profileRepository.user.value?.venmo_username
                // A null or blank venmo_username stops here with a toast, and no QR dialog opens.
                if (venmoName.isNullOrBlank()) {
                    analyticsRepository.track("venmo_qr_code_payment_no_username")
                    sendToast(R.string.please_set_venmo_username)
                } else {
                    // The QR parameters are the username and the total in major units.
                    setDialog(TripOptionsDialog.VenmoQrCodeDialog(QrCodeParams(venmoName, totalCost(trip).toMajorUnits())))
                }
            }
        }
    }

    fun onDismissVenmoQrCodeDialog() {
        onDismissDialog()
    }

    private fun onMarkAsPaidWithCashTapped() {
        // The cash prompt has only a title and two buttons. Confirming runs
        // onConfirmMarkAsPaidWithCash.
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.cash_payment,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::onConfirmMarkAsPaidWithCash,
                    confirmButtonStringRes = R.string.confirm_cash_payment,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = ::onDismissDialog,
                    onDismissRequest = ::onDismissDialog,
                    testTag = "mark_as_paid_cash_dialog",
                ),
            )
        }
    }

    fun onConfirmMarkAsPaidWithCash() {
        onDismissDialog()
        viewModelScope.launch(Dispatchers.IO) {
            // The flag is set inside the IO coroutine and cleared in finally, so a failed or
            // cancelled request also clears it.
            isMarkingAsPaidCash.value = true
            try {
                // The repository stores the returned trip, which brings the paid state back here.
                if (tripRepository.markTripAsPaidWithCash(tripId).isFailure) sendNetworkErrorToast()
            } finally {
                isMarkingAsPaidCash.value = false
            }
        }
    }

    // --- Discount ---

    private fun onDiscountTapped() {
        val trip = currentTrip ?: return
        // Without a currency code in fareInfo, an error toast appears instead of the dialog.
        val currencyCode = trip.fareInfo?.currencyCode ?: run {
            showDiscountErrorDialog()
            return
        }
        // Only the first discount on the trip is edited.
        val existing = trip.discounts?.firstOrNull()
        // With no discount yet, the dialog opens on the percentage type with empty fields.
        val type = existing?.type ?: "percentage"
        // Stored percentages are truncated to whole numbers, so 12.5 becomes "12", matching
        // validation's digits-only rule.
        val percentageText = if (existing?.type == "percentage") existing.percentage?.toInt()?.toString() ?: "" else ""
        // Fixed discounts are stored in minor units and edited in major units.
        val fixedText = if (existing?.type == "fixed") {
            // A null unitAmount becomes 0. The Double's text, such as "5.0", passes the fixed
            // regex, which allows one or two decimals.
            CurrencyUtil.convertToDouble(currencyCode, existing.unitAmount?.toLong() ?: 0L).toString()
        } else {
            ""
        }
        // The total before tips is fixed when the dialog opens and caps any fixed discount
        // entered.
        val currentTotal = TripCostCurrencyAmount.fromTrip(trip, isMinimumFareEnabled, includeTips = false).toMajorUnits().toFloat()
        setDialog(
            discountDialog(type, percentageText, fixedText, currentTotal, false, existing?.id, existing?.reason ?: ""),
        )
    }

    private fun discountDialog(
        type: String,
        percentageText: String,
        fixedText: String,
        currentTotal: Float,
        isLoading: Boolean,
        existingDiscountId: String?,
        reason: String,
    ): TripOptionsDialog.DiscountDialog {
        // Validation reruns on every rebuild, so the error flag and confirm state always match the
        // current text of the active type.
        val validation = validateDiscountInput(if (type == "percentage") percentageText else fixedText, type, currentTotal)
        return TripOptionsDialog.DiscountDialog(
            type = type,
            percentageText = percentageText,
            fixedText = fixedText,
            currentTotal = currentTotal,
            isLoading = isLoading,
            existingDiscountId = existingDiscountId,
            reason = reason,
            hasValidationError = validation.hasError,
            validationErrorMessageRes = validation.errorMessageRes,
            isConfirmEnabled = validation.isValid,
        )
    }

    /**
     * Null arguments keep the current value. Nothing happens while no discount dialog is open.
     */
    fun onDiscountDialogValuesChanged(
        type: String? = null,
        percentageText: String? = null,
        fixedText: String? = null,
        reason: String? = null,
        isLoading: Boolean? = null,
    ) {
        updateUiState { state ->
            val dialog = state.activeDialog as? TripOptionsDialog.DiscountDialog ?: return@updateUiState state
            // currentTotal and existingDiscountId are always carried over; only the five arguments
            // can change.
            state.copy(
                activeDialog = discountDialog(
                    type ?: dialog.type,
                    percentageText ?: dialog.percentageText,
                    fixedText ?: dialog.fixedText,
                    dialog.currentTotal,
                    isLoading ?: dialog.isLoading,
                    dialog.existingDiscountId,
                    reason ?: dialog.reason,
                ),
            )
        }
    }

    fun onDiscountConfirmTapped() {
        val dialog = uiState.value.activeDialog as? TripOptionsDialog.DiscountDialog ?: return
        // Only the field of the chosen type is sent; the other is null. For example, "15" under
        // percentage gives 15f and fixed null.
        val percentage = if (dialog.type == "percentage") dialog.percentageText.toFloatOrNull() else null
        val fixed = if (dialog.type == "fixed") dialog.fixedText.toFloatOrNull() else null
        // A disabled confirm, such as empty or zero input, is answered with the error toast
        // instead of a request.
        if (!dialog.isConfirmEnabled) {
            showDiscountErrorDialog()
            return
        }
        // Loading stays set until showDiscountErrorDialog clears it on failure; on success the
        // dialog is removed instead.
        onDiscountDialogValuesChanged(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An existing id updates that discount; otherwise a new one is applied.
                val result = if (dialog.existingDiscountId != null) {
                    tripRepository.updateDiscountOnTrip(tripId, dialog.existingDiscountId, dialog.type, percentage, fixed, dialog.reason)
                } else {
                    tripRepository.applyDiscountToTrip(tripId, dialog.type, percentage, fixed, dialog.reason)
                }
                if (result.isSuccess) {
                    // currentTrip takes the returned trip at once rather than waiting for the
                    // stored row to come back.
                    currentTrip = result.getOrNull()
                    onDismissDialog()
                } else {
                    // A cancellation comes back from the repository as a failed Result.
                    (result.exceptionOrNull() as? CancellationException)?.let { throw it }
                    showDiscountErrorDialog()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown, so the coroutine ends without showing the error toast.
                if (e is CancellationException) throw e
                showDiscountErrorDialog()
            }
        }
    }

    fun onDiscountDeleteTapped() {
        val dialog = uiState.value.activeDialog as? TripOptionsDialog.DiscountDialog ?: return
        // Without an existing discount id there is nothing to remove, so the error toast shows and
        // no request is made.
        val discountId = dialog.existingDiscountId ?: return showDiscountErrorDialog()
        onDiscountDialogValuesChanged(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            // On success only the dialog closes; currentTrip is not replaced here, unlike after
            // confirm.
            if (tripRepository.removeDiscountFromTrip(tripId, discountId).isSuccess) {
                onDismissDialog()
            } else {
                showDiscountErrorDialog()
            }
        }
    }

    fun showDiscountErrorDialog() {
        // The toast goes first, then loading is cleared, leaving the dialog open with the entered
        // values. With no discount dialog open, the second step changes nothing.
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.discount_error_message)))
        onDiscountDialogValuesChanged(isLoading = false)
    }

    /**
     * Percentages are whole numbers from 1 to 100; fixed amounts have at most two decimals and
     * stay within the total before tips. An empty field shows no error but cannot be confirmed.
     */
    private fun validateDiscountInput(inputText: String, type: String, currentTotal: Float): ValidationResult {
        if (inputText.isEmpty()) return ValidationResult(hasError = false, errorMessageRes = null, isValid = false)
        // Text that does not parse becomes 0, but it then also fails the format check for both
        // types.
        val value = inputText.toFloatOrNull() ?: 0f
        // Under percentage, "15" passes while "150" and "12.5" fail. Under fixed, "5.55" passes,
        // "5.555" fails the regex, and "20" fails when currentTotal is 15. Any other type is a
        // format error shown with the fixed message.
        val formatError = when (type) {
            "percentage" -> !(inputText.all { it.isDigit() } && value <= 100f)
            "fixed" -> !inputText.matches(Regex("^\\d+(\\.\\d{1,2})?$")) || value > currentTotal
            else -> true
        }
        return when {
            formatError -> ValidationResult(
                hasError = true,
                errorMessageRes = if (type == "percentage") R.string.percentage_format_error else R.string.fixed_format_error,
                isValid = false,
            )
            // Well-formed zero, such as "0" or "0.00", shows no error yet cannot be confirmed.
            value <= 0f -> ValidationResult(hasError = false, errorMessageRes = null, isValid = false)
            else -> ValidationResult(hasError = false, errorMessageRes = null, isValid = true)
        }
    }

    // --- Email receipt ---

    private fun onEmailReceiptTapped() {
        // The email dialog opens only through the Meter Pro gate, with its own placement name.
        executeIfMeterProEnabled(placement = "email_receipt_paywall") {
            setDialog(TripOptionsDialog.EmailInputDialog)
        }
    }

    fun onEmailInputValueChanged(value: String) {
        // The typed address lives in UI state apart from the dialog, and onDismissDialog does not
        // clear it, so it persists across reopenings.
        updateUiState { it.copy(emailDialogInputValue = value) }
    }

    fun onEmailReceiptSendTapped(email: String) {
        // The dialog closes before sending, and the outcome arrives only as a toast.
        onDismissDialog()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The trip is read from the database here, not taken from currentTrip.
                val trip = sqliteUtils.getTrip(tripId)
                val currencyCode = trip.fareInfo?.currencyCode
                    ?: return@launch sendToast(R.string.receipt_send_failed)
                val response = apiService.postRawJson(
                    trip = trip,
                    localeLanguage = Locale.getDefault().language,
                    currencyCode = currencyCode,
                    email = email,
                    minimumFareEnabled = isMinimumFareEnabled,
                    deviceTimezone = TimeZone.getDefault().id,
                    overrideTaxPercentage = trip.fareInfo?.taxRate ?: 0f,
                )
                if (response.isSuccessful) {
                    sendToast(R.string.receipt_sent_to_email, email)
                } else {
                    sendToast(R.string.receipt_send_failed)
                }
            } catch (e: Exception) {
                // Any exception is reported to Sentry and shown with the same failure toast as an
                // unsuccessful response.
                SentryCrashReporter.report(e)
                sendToast(R.string.receipt_send_failed)
            }
        }
    }

    // --- Rider trip link, receipt, screenshots, ads ---

    private fun onShareTripLinkTapped() {
        viewModelScope.launch {
            // The URL is built from tripId alone, so sharing does not wait for the upload started
            // in init.
            val url = EnvironmentUtils.getRiderTripUrl(tripId)
            sendViewEffect(BaseViewEffect.ShareContent(StringWrapper.fromString(url)))
        }
    }

    fun onReceiptUpgradePromptTapped() {
        navigateToRoute(ManageSubscriptionScreenRoute)
    }

    /**
     * Screenshots of the receipt are a Meter Pro feature; without it the window is secure and an
     * attempt only tells the driver so.
     */
    fun onScreenshotAttempt() {
        // When screenshots are allowed this does nothing. The blocked case is tracked and answered
        // with an upgrade toast.
        if (!uiState.value.canTakeScreenshot) {
            analyticsRepository.track("screenshot_attempt_blocked")
            sendToast(R.string.upgrade_to_meter_pro_to_screenshot_receipts_and_more)
        }
    }

    /**
     * An ad is offered only when context is an Activity; otherwise the dialog just closes.
     */
    fun onDismissAdsDialog(context: Context) {
        onDismissDialog()
        (context as? Activity)?.let { adManager.maybeShowAd(it) }
    }

    fun onSubscribeClicked() {
        onDismissDialog()
        navigateToRoute(ManageSubscriptionScreenRoute)
    }

    // --- Delete ---

    fun onDeleteTripTapped() {
        updateUiState {
            // The confirm button is marked destructive, and confirming runs onConfirmDeleteTrip.
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.delete_trip,
                    isConfirmButtonVisible = true,
                    isConfirmButtonDestructive = true,
                    onConfirmButtonTapped = ::onConfirmDeleteTrip,
                    confirmButtonStringRes = R.string.delete,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = ::onDismissDialog,
                    onDismissRequest = ::onDismissDialog,
                    testTag = "delete_trip_dialog",
                ),
            )
        }
    }

    fun onConfirmDeleteTrip() {
        onDismissDialog()
        viewModelScope.launch {
            // A true result from deleteTrip closes the screen through onClose. False keeps it open
            // with a network error toast.
            if (tripRepository.deleteTrip(tripId)) onClose() else sendNetworkErrorToast()
        }
    }

    /**
     * Builds the view model with the four screen values and a Square PosClient made from the
     * application context. Every repository and service uses its singleton default.
     */
    class Factory(
        private val tripId: String,
        private val tipEnabled: Boolean,
        private val onClose: () -> Unit,
        private val context: Context,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always returns a TripOptionsViewModel, hence the unchecked
         * cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TripOptionsViewModel(
                tripId = tripId,
                tipEnabled = tipEnabled,
                onClose = onClose,
                posClient = PosSdk.createClient(context.applicationContext, SQUARE_APPLICATION_ID),
            ) as T
    }

    companion object {
        // The Square application id the charge intents are made for.
        const val SQUARE_APPLICATION_ID = "YOUR_SQUARE_APPLICATION_ID"
    }
}
