/*
 * Runs the after-ride flow for one trip. It first makes sure the finished trip is on the server,
 * then takes the driver through tip, payment method, a cash, invoice-link or tap-to-pay payment,
 * and the completed receipt. A private step flow and several small state flows (tip override, cash
 * entry, loading flags, dialog visibility, QR bitmap and link) are combined with the locally
 * stored trip, the user profile and preferences into one UI state, which is rebuilt on every
 * emission. A Realtime channel filtered to this trip writes server updates into the local store,
 * so paid status and discount changes reach the combine through the stored trip. Click handlers
 * only change those flows, call repositories or send view effects, and the combine alone turns
 * their results into screen state.
 */
package midanix.ridemeter.screens.posttripflow

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.common.util.generateQRCode
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.PaymentMethodType
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptUtils
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState
import midanix.ridemeter.sql.SqliteUtils

/**
 * View model for a single trip id, built by the Factory at the end of the class from singleton
 * repositories. isSystemDarkTheme is the fallback whenever the user's night-mode preference is
 * null.
 */
class PostTripFlowViewModel(
    private val tripId: String,
    private val isSystemDarkTheme: Boolean,
    private val sqliteUtils: SqliteUtils,
    private val tripRepository: TripRepository,
    private val profileRepository: ProfileRepository,
    dataStoreRepository: DataStoreRepository,
    private val realtimeRepository: SupabaseRealtimeRepository,
    private val tipMemo: String,
    userNavigationRepository: UserNavigationRepository,
) : BaseViewModel<PostTripFlowUiState>(
        initialState = PostTripFlowUiState(),
        userNavigationRepository = userNavigationRepository,
        dataStoreRepository = dataStoreRepository,
    ) {

    override val testTag = "post_trip_flow"
    /**
     * Position in the flow. It starts at UPLOADING_TRIP and changes only in a few places: the
     * compareAndSet after upload, the button handlers, onBackNavigation, and the combine when the
     * stored trip reads as paid. Every change re-runs the combine.
     */
    private val currentStep = MutableStateFlow(PostTripFlowStep.UPLOADING_TRIP)
    /**
     * The channel name includes the trip id, so each view model gets its own channel. It is
     * subscribed in init and unsubscribed in onCleared.
     */
    val channel: RealtimeChannel = realtimeRepository.supabase.realtime.channel("trip-updates-$tripId")
    /**
     * Tip in major units that, when non-null, takes the place of the trip's stored tip fee in
     * every total and tip figure computed from this view model. Null means the stored tip fee is
     * used.
     */
    private val optimisticTipAmount = MutableStateFlow<Float?>(null)

    // Cash amount entered in the CASH step, in minor units
    private val cashAmountMinorUnits = MutableStateFlow(0L)
    private var cashAmountInitialized = false

    /**
     * Formatted total from the latest combine run, or an empty string when the trip has no
     * currency code.
     */
    private var lastTotalAmount = ""

    // The total with tip in minor units, as Tap to Pay charges it.
    private var lastTotalMinorUnits = 0L

    // Cash payment related state
    private val isCashPaymentLoading = MutableStateFlow(false)

    // Email receipt related state
    private val isEmailDialogVisible = MutableStateFlow(false)
    /**
     * True while sendEmailReceipt runs. It shows loading on the email button and disables it, so a
     * second send cannot start from the button.
     */
    private val isEmailSending = MutableStateFlow(false)

    // QR Code related state
    private val qrCodeBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Both this and qrCodeBitmap stay null until initializeQrCode fills them. The invoice-link
     * step builds a QR state only once both are set.
     */
    private val paymentUrl = MutableStateFlow<String?>(null)

    // Tap-to-pay related state
    private val isMeterPayDialogVisible = MutableStateFlow(false)

    /**
     * init starts three independent pieces that run concurrently in viewModelScope: the Realtime
     * listener, the upload check that leaves UPLOADING_TRIP, and the combine that builds the UI
     * state. Each named transition reports true while currentStep equals its step.
     */
    init {
        // Register form state transitions for each step
        registerStateTransition("uploading_trip") { it.currentStep == PostTripFlowStep.UPLOADING_TRIP }
        registerStateTransition("tip_step") { it.currentStep == PostTripFlowStep.TIP }
        registerStateTransition("payment_method_step") { it.currentStep == PostTripFlowStep.PAYMENT_METHOD }
        registerStateTransition("cash_step") { it.currentStep == PostTripFlowStep.CASH }
        registerStateTransition("invoice_link_step") { it.currentStep == PostTripFlowStep.INVOICE_LINK }
        registerStateTransition("payment_complete_step") { it.currentStep == PostTripFlowStep.PAYMENT_COMPLETE }

        // Observe realtime updates of this trip on its own channel
        viewModelScope.launch {
            // Binds the property to a local, so the change flow and the subscribe call below use
            // the same channel object.
            val channel = this@PostTripFlowViewModel.channel
            // postgresChangeFlow registers its listener on the channel, and the library needs that
            // to happen before subscribe. launchIn hands collection to viewModelScope, so updates
            // keep flowing after this coroutine finishes subscribing.
            channel
                .postgresChangeFlow<PostgresAction.Update>(schema = "public") {
                    table = "trips"
                    // Only UPDATE events on the trips row whose id equals this tripId pass. Each
                    // one is decoded into a Trip and written over the local copy, which then
                    // re-emits through getTripFlow into the combine.
                    filter("id", FilterOperator.EQ, tripId)
                }.map { it.decodeRecord<Trip>() }
                .onEach { updatedTrip ->
                    sqliteUtils.insertTrip(updatedTrip)
                }.flowOn(Dispatchers.IO) // Room refuses writes on the main thread
                .catch { e ->
                    SentryLogger.e("Trip Update Flow: ${e.message}")
                }.launchIn(viewModelScope)

            // Suspends this coroutine until the channel has joined. The change flow launched above
            // is already collecting by then.
            channel.subscribe(blockUntilSubscribed = true)
        }

        // The finished ride reaches the server before tips and payments refer to it; the flow then
        // starts at the tip step. After a failed upload the trip is left unpaid in the trip options.
        viewModelScope.launch(Dispatchers.IO) {
            // Waits for the first non-null stored trip, so a trip that is not yet written locally
            // delays the upload instead of failing it. Running on IO keeps both the local read and
            // the network call off the main thread.
            val trip = sqliteUtils.getTripFlow(tripId).filterNotNull().first()
            // A trip that already has a server_id skips the upload entirely. Otherwise the upload
            // runs once, and its Result decides the branch. The || short-circuit means
            // uploadTripSafely is never called for an already-uploaded trip.
            if (trip.server_id != null || tripRepository.uploadTripSafely(trip).isSuccess) {
                // compareAndSet moves to TIP only if the step is still UPLOADING_TRIP, so a step
                // the user or the combine reached in the meantime is not overwritten.
                currentStep.compareAndSet(PostTripFlowStep.UPLOADING_TRIP, PostTripFlowStep.TIP)
            } else {
                // On failure the user sees a network toast and is sent to the trip options screen,
                // where the trip stays unpaid. currentStep keeps UPLOADING_TRIP.
                sendNetworkErrorToast()
                onSaveTripUnpaidClicked()
            }
        }

        // Combine all state flows for regular UI state management
        combine(
            currentStep,
            sqliteUtils.getTripFlow(tripId).filterNotNull(),
            profileRepository.user,
            dataStoreRepository.userPreferencesFlow,
            optimisticTipAmount,
            cashAmountMinorUnits,
            isCashPaymentLoading,
            isEmailDialogVisible,
            isEmailSending,
            qrCodeBitmap,
            paymentUrl,
            isMeterPayDialogVisible,
        ) { arrayOfNotNulls ->
            val step = arrayOfNotNulls[0] as PostTripFlowStep
            // The indices follow the order of the twelve flows passed to combine above. Adding,
            // removing or reordering a flow means shifting every index here. The nullable casts
            // match the flows that can emit null: profile, tip override, QR bitmap and link.
            val trip = arrayOfNotNulls[1] as Trip
            val user = arrayOfNotNulls[2] as Profile?
            val userPreferences = arrayOfNotNulls[3] as UserPreferences
            val optimisticTip = arrayOfNotNulls[4] as Float?
            val cashAmount = arrayOfNotNulls[5] as Long
            val isCashLoading = arrayOfNotNulls[6] as Boolean
            val isEmailDialog = arrayOfNotNulls[7] as Boolean
            val isSending = arrayOfNotNulls[8] as Boolean
            val qrBitmap = arrayOfNotNulls[9] as Bitmap?
            val paymentLink = arrayOfNotNulls[10] as String?
            val isMeterPayDialog = arrayOfNotNulls[11] as Boolean

            // This total includes the tip override. The tip step's own receipt totals are computed
            // separately with no override.
            val totalAmount = formatTotal(trip, userPreferences.minimumFareKey, optimisticTip)
            lastTotalAmount = totalAmount ?: ""
            // Sums the tip-free total in minor units with the tip converted from major units. For
            // example, a subtotal of 2350 and a tip fee of 3.5 in a two-decimal currency give 2350
            // + 350 = 2700. A trip without a currency code yields 0, which totalMinorUnits then
            // returns.
            lastTotalMinorUnits = trip.fareInfo?.currencyCode?.let { currencyCode ->
                getTotalWithoutTips(trip, userPreferences.minimumFareKey) +
                    CurrencyUtil.convertToInteger(currencyCode, optimisticTip ?: (trip.fees?.find { it.isTip }?.price ?: 0f))
            } ?: 0L

            // The paid status arrives with the trip row (the cash confirmation, or Realtime after an
            // invoice link or Tap to Pay payment) and ends the flow at payment complete.
            if (trip.is_paid && step != PostTripFlowStep.UPLOADING_TRIP && step != PostTripFlowStep.PAYMENT_COMPLETE) {
                // Setting the step inside the combine makes it run once more with
                // PAYMENT_COMPLETE. The guard skips that step, so the write is not repeated. It
                // also skips UPLOADING_TRIP, so a paid trip waits for the upload branch to reach
                // TIP and is moved on by the next emission.
                currentStep.value = PostTripFlowStep.PAYMENT_COMPLETE
            }

            // Get step-specific states
            val tipStepState = getTipStepState(trip, userPreferences, user, optimisticTip)

            // Only the active step gets a state object, and the others are null. The tip state is
            // built on every pass because the discount dialog lives inside it.
            val paymentMethodStepState =
                if (step == PostTripFlowStep.PAYMENT_METHOD) {
                    getPaymentMethodStepState(trip, userPreferences.minimumFareKey, optimisticTip, isMeterPayDialog)
                } else {
                    null
                }
            val invoiceLinkStepState =
                if (step == PostTripFlowStep.INVOICE_LINK) {
                    if (qrBitmap == null && paymentLink == null) {
                        // The link and QR bitmap are generated the first time the invoice step is
                        // built while both are missing. Once initializeQrCode sets them, their
                        // flows re-run the combine, and this pass then hands them to the step
                        // state.
                        initializeQrCode(userPreferences)
                    }
                    getInvoiceLinkStepState(trip, userPreferences.minimumFareKey, optimisticTip, qrBitmap, paymentLink)
                } else {
                    null
                }
            val cashStepState =
                if (step == PostTripFlowStep.CASH) {
                    getCashStepState(trip, userPreferences.minimumFareKey, optimisticTip, cashAmount, isCashLoading)
                } else {
                    null
                }

            val paymentCompleteStepState =
                if (step == PostTripFlowStep.PAYMENT_COMPLETE) {
                    getPaymentCompleteStepState(trip, userPreferences.minimumFareKey, optimisticTip, isEmailDialog, isSending)
                } else {
                    null
                }

            // discountDialogState is carried over from the current state because only the discount
            // handlers set it. Taking the freshly built TipStepState as is would close an open
            // dialog on every emission.
            updateUiState { currentState ->
                currentState.copy(
                    currentStep = step,
                    tipStepState =
                        tipStepState.copy(
                            discountDialogState = currentState.tipStepState.discountDialogState,
                        ),
                    paymentMethodStepState = paymentMethodStepState,
                    invoiceLinkStepState = invoiceLinkStepState,
                    cashStepState = cashStepState,
                    paymentCompleteStepState = paymentCompleteStepState,
                    currentStepTitle = getStepTitle(step),
                    totalAmount = totalAmount,
                    isDarkTheme = userPreferences.nightMode ?: isSystemDarkTheme,
                )
            }
        }
            .launchIn(viewModelScope)
    }

    /**
     * Back from UPLOADING_TRIP or TIP leaves the flow for the trip options screen, the same route
     * used to save the trip unpaid. The payment steps step back one level: PAYMENT_METHOD goes to
     * TIP, and CASH and INVOICE_LINK go to PAYMENT_METHOD. PAYMENT_COMPLETE pops the navigation
     * stack.
     */
    override fun onBackNavigation() {
        when (currentStep.value) {
            PostTripFlowStep.UPLOADING_TRIP, PostTripFlowStep.TIP -> {
                analyticsRepository.track("screen:navigateBack")
                navigateToRoute(
                    TripOptionsScreenRoute(
                        trip = tripId,
                        shouldNavigateToTabsAfterClose = true,
                        ridingMode = RidingMode.METER,
                    ),
                )
            }
            PostTripFlowStep.PAYMENT_METHOD -> {
                currentStep.update { PostTripFlowStep.TIP }
            }
            PostTripFlowStep.CASH, PostTripFlowStep.INVOICE_LINK -> {
                currentStep.update { PostTripFlowStep.PAYMENT_METHOD }
            }
            PostTripFlowStep.PAYMENT_COMPLETE -> {
                navigateBack()
            }
        }
    }

    /**
     * Gets the step-specific UI state for the Tip step.
     */
    private fun getTipStepState(
        trip: Trip,
        userPreferencesFlow: UserPreferences,
        user: Profile?,
        optimisticTip: Float?,
    ): TipStepState =
        TipStepState(
            receiptLineItems = ReceiptUtils.formatReceiptLineItems(trip, trip.receipt_info?.line_items ?: emptyList()),
            formattedTotal = formatTotal(trip, userPreferencesFlow.minimumFareKey, null),
            receiptState =
                ReceiptState(
                    lineItems = ReceiptUtils.formatReceiptLineItems(trip, trip.receipt_info?.line_items ?: emptyList()),
                    formattedTotal = formatTotal(trip, userPreferencesFlow.minimumFareKey, null),
                    testTag = "post_trip_flow_tip_step_receipt",
                ),
            manageFeesButton =
                ButtonState(
                    testTag = "manage_fees_button",
                    text = StringWrapper.fromResource(R.string.manage_fees),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onManageFeesClicked() },
                    style = MeterButtonStyle.Secondary,
                ),
            manageDiscountsButton =
                ButtonState(
                    testTag = "manage_discounts_button",
                    text = StringWrapper.fromResource(R.string.manage_discounts),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onManageDiscountsClicked() },
                    style = MeterButtonStyle.Secondary,
                ),
            continueToPaymentButton =
                ButtonState(
                    testTag = "continue_to_payment_button",
                    text = StringWrapper.fromResource(R.string.continue_to_payment),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onContinueToPaymentClicked() },
                ),
        )

    /**
     * Opens the fee editor for this trip with feeType passed as null. This view model stays alive
     * underneath and keeps observing the stored trip.
     */
    fun onManageFeesClicked() {
        navigateToRoute(AddFeesScreenRoute(tripId = tripId, feeType = null))
    }

    /**
     * The only way forward from TIP. Back navigation from PAYMENT_METHOD returns here.
     */
    fun onContinueToPaymentClicked() {
        currentStep.update { PostTripFlowStep.PAYMENT_METHOD }
    }

    /**
     * Gets the step-specific UI state for the Payment Method step.
     */
    private fun getPaymentMethodStepState(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
        optimisticTip: Float?,
        currentIsMeterPayDialogVisible: Boolean,
    ): PaymentMethodStepState =
        PaymentMethodStepState(
            formattedSubtotal = formatSubtotal(trip, isMinimumFareEnabled),
            formattedTipAmount = formatTipAmount(trip, optimisticTip),
            formattedTotal = formatTotal(trip, isMinimumFareEnabled, optimisticTip),
            isMeterPayDialogVisible = currentIsMeterPayDialogVisible,
            tripId = tripId,
            cashPaymentButton =
                ButtonState(
                    testTag = "cash_payment_button",
                    text = StringWrapper.fromResource(R.string.cash),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onCashPaymentClicked() },
                    style = MeterButtonStyle.Primary,
                ),
            invoiceLinkPaymentButton =
                ButtonState(
                    testTag = "invoice_link_payment_button",
                    text = StringWrapper.fromResource(R.string.payment_invoice_link),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onInvoiceLinkPaymentClicked() },
                    style = MeterButtonStyle.Primary,
                ),
            tapToPayPaymentButton =
                ButtonState(
                    testTag = "tap_to_pay_payment_button",
                    text = StringWrapper.fromResource(R.string.tap_to_pay),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onTapToPayPaymentClicked() },
                    style = MeterButtonStyle.Primary,
                    isLoading = currentIsMeterPayDialogVisible,
                ),
            saveTripUnpaidButton =
                TextButtonState(
                    testTag = "save_trip_unpaid_button",
                    text = StringWrapper.fromResource(R.string.save_trip_unpaid),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onSaveTripUnpaidClicked() },
                ),
        )

    // Payment completion handlers
    private fun onCashPaymentClicked() {
        currentStep.update { PostTripFlowStep.CASH }
    }

    private fun onInvoiceLinkPaymentClicked() {
        currentStep.update { PostTripFlowStep.INVOICE_LINK }
    }

    /**
     * Reads the cached Stripe info without fetching. screenResumedAction refreshes it on every
     * resume. A non-null onboardingUrl means onboarding is unfinished and shows the onboarding
     * alert. Otherwise, including when no info has loaded yet so account is null, the tap-to-pay
     * dialog flag is set. That flag also turns on the button's loading state in
     * getPaymentMethodStepState.
     */
    private fun onTapToPayPaymentClicked() {
        val stripeFinancialInfo = profileRepository.stripeFinancialInfo
        val onboardingUrl = stripeFinancialInfo.value?.account?.onboardingUrl

        if (onboardingUrl != null) {
            // User needs to complete Stripe onboarding
            val alertDialog =
                GeneralAlertDialog(
                    titleRes = R.string.complete_stripe_onboarding,
                    messageRes = R.string.stripe_onboarding_message,
                    testTag = "post_trip_stripe_onboarding_dialog",
                    confirmButtonStringRes = R.string.onboard_to_stripe,
                    isConfirmButtonEnabled = true,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = { onStripeOnboardingConfirmed() },
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = { dismissGeneralAlertDialog() },
                )

            updateUiState {
                it.copy(generalAlertDialog = alertDialog)
            }
        } else {
            // User has completed Stripe onboarding, show confirmation dialog
            isMeterPayDialogVisible.value = true
        }
    }

    /**
     * Closes the alert, then marks the Stripe info for a forced refresh before sending the effect
     * that opens onboarding. The fetch made in screenResumedAction when the user returns is
     * therefore flagged to refresh.
     */
    private fun onStripeOnboardingConfirmed() {
        dismissGeneralAlertDialog()
        profileRepository.forceRefreshStripeFinancialInfoNextRequest()
        sendViewEffect(BaseViewEffect.ShowStripeOnboardingFlow)
    }

    /**
     * Returns the value cached by the most recent combine run, not a fresh calculation. It is 0
     * before the first run or when the trip has no currency code.
     */
    fun totalMinorUnits(): Long = lastTotalMinorUnits

    /**
     * Clearing the flag hides the tap-to-pay dialog and ends the button's loading state on the
     * next combine pass.
     */
    fun onMeterPayDialogDismissed() {
        isMeterPayDialogVisible.value = false
    }

    /**
     * Also called by the upload failure path in init. It uses the same route as back navigation
     * from the tip step.
     */
    fun onSaveTripUnpaidClicked() {
        // Navigate back to trip options screen and exit payment flow
        navigateToRoute(
            TripOptionsScreenRoute(
                trip = tripId,
                shouldNavigateToTabsAfterClose = true,
                ridingMode = RidingMode.METER,
            ),
        )
    }

    /**
     * Gets the step-specific UI state for the Cash step.
     */
    private fun getCashStepState(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
        optimisticTip: Float?,
        cashAmountMinorUnits: Long,
        isCashPaymentLoading: Boolean,
    ): CashStepState {
        // The cash step works from the formatted total string. Every character except digits, dot
        // and minus is stripped, and the rest is parsed, so "$27.00" becomes 27.0. A missing
        // currency code makes formatTotal return null, and the total then counts as 0.0.
        val totalAmountString = formatTotal(trip, isMinimumFareEnabled, optimisticTip)
        val totalAmount =
            totalAmountString
                ?.replace(Regex("[^0-9.-]"), "")
                ?.toDoubleOrNull()
                ?: 0.0
        // Falls back to USD for formatting the cash and change fields only. The total above is
        // already null in that case.
        val currencyCode = trip.fareInfo?.currencyCode ?: "USD"
        // Change equals cash in major units minus the total. Cash of 3000 minor USD is 30.0,
        // against a total of 27.0 gives 3.0, which is formatted from 300 minor units. Cash of 2000
        // gives -7.0, and isChangeNegative becomes true.
        val changeDoubleValue = CurrencyUtil.convertToDouble(currencyCode, cashAmountMinorUnits) - totalAmount
        val currentCashAmount = CurrencyAmount(cashAmountMinorUnits, currencyCode).format()
        // Format the change/remaining amount as currency (supports negative values)
        val formattedChange = CurrencyAmount(CurrencyUtil.convertToInteger(currencyCode, changeDoubleValue.toFloat()), currencyCode).format()

        // The text field shows the raw minor-unit count. Its input is parsed back to a Long, and
        // any non-numeric text becomes 0.
        return CashStepState(
            formattedTotal = totalAmountString ?: "",
            formattedCashAmount = currentCashAmount,
            formattedChangeAmount = formattedChange,
            isChangeNegative = changeDoubleValue < 0,
            cashAmountField =
                TextFieldState(
                    testTag = "cash_amount_input",
                    value = cashAmountMinorUnits.toString(),
                    fieldType = MeterFieldType.CURRENCY,
                    currencyCode = currencyCode,
                    label = StringWrapper.fromResource(R.string.cash_amount),
                    helperText = StringWrapper.fromResource(R.string.cash_amount_helper),
                    onValueChange = { input: String ->
                        val minorUnits = input.toLongOrNull() ?: 0L
                        onCashAmountChanged(minorUnits) // Allow partial payments with negative balances
                    },
                ),
            confirmCashPaymentButton =
                ButtonState(
                    testTag = "confirm_cash_payment_button",
                    text = StringWrapper.fromResource(R.string.confirm_cash_payment),
                    isVisible = true,
                    isEnabled = !isCashPaymentLoading,
                    isLoading = isCashPaymentLoading,
                    onClick = { onConfirmCashPayment() },
                    style = MeterButtonStyle.Primary,
                ),
        )
    }

    /**
     * Handles cash amount changes in the cash step.
     */
    fun onCashAmountChanged(amountMinorUnits: Long) {
        // The new value flows into the combine, which recomputes change and the negative flag.
        cashAmountMinorUnits.value = amountMinorUnits
    }

    /**
     * Handles cash payment confirmation.
     */
    fun onConfirmCashPayment() {
        // Runs on IO while the loading flag disables the confirm button. Success changes nothing
        // here, because the move to PAYMENT_COMPLETE comes from the combine once the stored trip
        // is paid. A failed Result and a thrown exception both show the network toast. finally
        // always clears the flag.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isCashPaymentLoading.value = true
                val fetchResult = tripRepository.markTripAsPaidWithCash(tripId)

                if (!fetchResult.isSuccess) {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
                }
            } catch (e: Exception) {
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            } finally {
                isCashPaymentLoading.value = false
            }
        }
    }

    /**
     * Handles payment QR code click - opens payment URL in web browser.
     */
    fun onPaymentQrCodeClicked() {
        // Builds the rider URL for this trip and asks the UI to open it. Any exception along the
        // way is logged and shown as a network toast.
        viewModelScope.launch {
            try {
                val riderUrl: String = EnvironmentUtils.getRiderTripUrl(tripId)

                sendViewEffect(BaseViewEffect.NavigateToWebPage(riderUrl))

                SentryLogger.d("Payment QR code clicked for trip $tripId")
            } catch (e: Exception) {
                SentryLogger.e("Failed to open payment URL: ${e.message}")
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            }
        }
    }

    /**
     * Handles share payment link button click - shares payment URL.
     */
    fun onSharePaymentLinkClicked() {
        // Shares the same rider URL used for the QR code. Failures are handled as in
        // onPaymentQrCodeClicked.
        viewModelScope.launch {
            try {
                val riderUrl: String = EnvironmentUtils.getRiderTripUrl(tripId)
                sendViewEffect(BaseViewEffect.ShareContent(StringWrapper.fromString(riderUrl)))

                SentryLogger.d("Payment link shared successfully for trip $tripId")
            } catch (e: Exception) {
                SentryLogger.e("Failed to share payment link: ${e.message}")
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            }
        }
    }

    /**
     * Gets the step-specific UI state for the Payment Complete step.
     */
    private fun getPaymentCompleteStepState(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
        optimisticTip: Float?,
        isEmailDialogVisible: Boolean,
        isEmailSending: Boolean,
    ): PaymentCompleteStepState {
        // Both web-link types show as an invoice link, CASH and TERMINAL map to their own labels,
        // and any other value shows as unknown.
        val paymentMethod =
            when (trip.payment_method) {
                PaymentMethodType.CASH -> StringWrapper.fromResource(R.string.cash)
                PaymentMethodType.TERMINAL -> StringWrapper.fromResource(R.string.tap_to_pay)
                PaymentMethodType.WEB_LINK, PaymentMethodType.WEB_LINK_PREPAID -> StringWrapper.fromResource(R.string.invoice_link)
                else -> StringWrapper.fromResource(R.string.status_unknown)
            }
        // The fare label depends only on whether the trip has fareInfo, not on its contents.
        val fareName = getTripFareName(trip)
        val totalWithTip = formatTotal(trip, isMinimumFareEnabled, optimisticTip)

        return PaymentCompleteStepState(
            paymentMethodName = paymentMethod,
            tripFareName = fareName,
            receiptLineItems = ReceiptUtils.formatReceiptLineItems(trip, trip.receipt_info?.line_items ?: emptyList()),
            formattedTotal = totalWithTip ?: "",
            receiptState =
                ReceiptState(
                    lineItems = ReceiptUtils.formatReceiptLineItems(trip, trip.receipt_info?.line_items ?: emptyList()),
                    formattedTotal = formatTotal(trip, isMinimumFareEnabled, optimisticTip),
                    testTag = "post_trip_flow_payment_complete_receipt",
                ),
            sendReceiptToEmailButton =
                ButtonState(
                    testTag = "send_receipt_to_email_button",
                    text = StringWrapper.fromResource(R.string.send_receipt_to_email),
                    isVisible = true,
                    onClick = { onSendReceiptToEmailClicked() },
                    isLoading = isEmailSending,
                    isEnabled = !isEmailSending,
                    style = MeterButtonStyle.Secondary,
                ),
            shareTripLinkButton =
                ButtonState(
                    testTag = "share_trip_link_button",
                    text = StringWrapper.fromResource(R.string.share_trip_link),
                    isVisible = true,
                    isEnabled = true,
                    onClickWithContext = { context -> onShareTripLinkClicked(context) },
                    style = MeterButtonStyle.Secondary,
                ),
            closeButton =
                ButtonState(
                    testTag = "close_button",
                    text = StringWrapper.fromResource(R.string.close),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onClosePaymentFlowClicked() },
                    style = MeterButtonStyle.Primary,
                ),
            isEmailDialogVisible = isEmailDialogVisible,
        )
    }

    /**
     * Gets trip fare name or standard meter name.
     */
    private fun getTripFareName(trip: Trip): String =
        when {
            // Any fareInfo, even one without a currency code, counts as a custom fare.
            trip.fareInfo != null -> "Custom Fare"
            else -> "Standard Meter"
        }

    /**
     * Handles send receipt to email button click - shows email dialog.
     */
    fun onSendReceiptToEmailClicked() {
        // Only shows the dialog. Sending starts from onEmailConfirmed.
        isEmailDialogVisible.value = true
    }

    /**
     * Handles email dialog dismissal.
     */
    fun onEmailDialogDismissed() {
        isEmailDialogVisible.value = false
    }

    /**
     * Handles email confirmation - sends receipt to provided email address.
     */
    fun onEmailConfirmed(email: String) {
        // The dialog is closed before sending starts, so progress shows on the email button
        // instead.
        isEmailDialogVisible.value = false
        sendEmailReceipt(email)
    }

    /**
     * Sends receipt email using the API.
     */
    private fun sendEmailReceipt(email: String) {
        // Reads the trip fresh from the local store rather than from the UI state. isEmailSending
        // disables the button while this runs.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isEmailSending.value = true

                val trip = sqliteUtils.getTrip(tripId)
                val currencyCode = trip.fareInfo?.currencyCode

                // Without a currency code no request is made. return@launch still runs the finally
                // block, so the sending flag is cleared.
                if (currencyCode == null) {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.receipt_send_failed)))
                    return@launch
                }

                // Takes the current preference value once, so the receipt uses the same
                // minimum-fare setting as the on-screen totals.
                val userPreferences = dataStoreRepository.userPreferencesFlow.first()
                val minimumFareEnabled = userPreferences.minimumFareKey

                // Sends the trip with the device's language and timezone. The tax rate falls back
                // to 0 when the fare has none.
                val fetchResult =
                    ApiService.instance.postRawJson(
                        trip = trip,
                        localeLanguage = Locale.getDefault().language,
                        currencyCode = currencyCode,
                        email = email,
                        minimumFareEnabled = minimumFareEnabled,
                        deviceTimezone = TimeZone.getDefault().id,
                        overrideTaxPercentage = trip.fareInfo?.taxRate ?: 0f,
                    )

                // isSuccessful and code() come from the HTTP response. A non-success status shows
                // the failure toast and logs the code, while thrown errors are reported to crash
                // reporting in the catch below.
                if (fetchResult.isSuccessful) {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.receipt_sent_to_email, email)))
                    SentryLogger.d("Receipt email sent successfully to $email")
                } else {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.receipt_send_failed)))
                    SentryLogger.e("Receipt email failed: response code ${fetchResult.code()}")
                }
            } catch (e: Exception) {
                SentryCrashReporter.report(e)
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.receipt_send_failed)))
            } finally {
                isEmailSending.value = false
            }
        }
    }

    /**
     * Handles share trip link button click.
     */
    fun onShareTripLinkClicked(context: Context) {
        // Runs in viewModelScope because shareTripLink suspends.
        viewModelScope.launch {
            shareTripLink(context)
        }
    }

    /**
     * Shares the same rider URL as the invoice-link step.
     */
    private suspend fun shareTripLink(context: Context) {
        val riderUrl = EnvironmentUtils.getRiderTripUrl(tripId)
        sendViewEffect(BaseViewEffect.ShareContent(StringWrapper.fromString(riderUrl)))
    }

    /**
     * Handles close payment flow button click - navigates back.
     */
    fun onClosePaymentFlowClicked() {
        // Same action as back navigation from the complete step.
        navigateBack()
    }

    /**
     * viewModelScope is already cancelled by the time onCleared runs, so the unsubscribe is
     * launched in a new IO scope that is not tied to this view model. Failures are only logged.
     */
    override fun onCleared() {
        super.onCleared()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                channel.unsubscribe()
            } catch (e: Exception) {
                SentryLogcatAdapter.e("PostTripFlowViewModel", "Error unsubscribing from realtime channel: ${e.message}")
            }
        }
    }

    /**
     * Refreshes Stripe info on each resume, including the return from onboarding, so the next
     * tap-to-pay click checks current data.
     */
    override suspend fun screenResumedAction(context: Context) {
        profileRepository.fetchStripeFinancialInfo()
    }

    /**
     * Calculates the total without tips.
     */
    private fun getTotalWithoutTips(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
    ): Long =
        try {
            // Excludes tips so that callers can add either the override or the stored tip. Any
            // exception from the calculation gives 0, so totals then show only the tip.
            val result = TripCostCurrencyAmount.fromTrip(trip, isMinimumFareEnabled = isMinimumFareEnabled, includeTips = false)
            result.minorUnits
        } catch (e: Exception) {
            0L
        }

    /**
     * Formats subtotal (total without tips).
     */
    private fun formatSubtotal(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
    ): String? {
        // Returns null without a currency code, like the other formatters here.
        val currencyCode = trip.fareInfo?.currencyCode ?: return null
        val subtotal = getTotalWithoutTips(trip, isMinimumFareEnabled)
        return CurrencyAmount(subtotal, currencyCode).format()
    }

    /**
     * Formats tip amount.
     */
    private fun formatTipAmount(
        trip: Trip,
        optimisticTip: Float?,
    ): String? {
        val currencyCode = trip.fareInfo?.currencyCode ?: return null
        // The override wins, then the first fee flagged as a tip. A tip of 0, a negative tip or no
        // tip returns null. fromMajorUnits is used because both sources are major-unit amounts.
        val tipAmount = optimisticTip ?: trip.fees?.find { it.isTip }?.price
        return if (tipAmount != null && tipAmount > 0) {
            CurrencyAmount.fromMajorUnits(tipAmount.toDouble(), currencyCode).format()
        } else {
            null
        }
    }

    /**
     * Handles manage discounts click - opens discount management dialog.
     */
    fun onManageDiscountsClicked() {
        // Prefills the dialog from the stored trip's first discount only. A trip with no currency
        // code shows the discount error toast and opens no dialog.
        viewModelScope.launch(Dispatchers.IO) {
            val trip = sqliteUtils.getTrip(tripId)
            val currencyCode =
                trip.fareInfo?.currencyCode ?: run {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.discount_error_message)))
                    return@launch
                }

            val userPreferences = dataStoreRepository.userPreferencesFlow.first()
            val isMinimumFareEnabled = userPreferences.minimumFareKey
            val existingDiscount = trip.discounts?.firstOrNull()

            val existingPercentage =
                if (existingDiscount?.type == "percentage") {
                    existingDiscount.percentage
                } else {
                    null
                }
            val existingFixed =
                if (existingDiscount?.type == "fixed") {
                    // A fixed discount is stored in minor units and shown in major units. A
                    // unitAmount of 500 in USD becomes 5.0, and the field reads "5.0", which
                    // passes fixed validation.
                    CurrencyUtil.convertToDouble(currencyCode, existingDiscount.unitAmount?.toLong() ?: 0L).toFloat()
                } else {
                    null
                }

            val percentageText = existingPercentage?.toString() ?: ""
            val fixedText = existingFixed?.toString() ?: ""
            // A trip without a discount opens the dialog on the percentage type with empty fields.
            val type = existingDiscount?.type ?: "percentage"
            // The dialog's current total excludes tips and stays in minor units, only converted to
            // Float.
            val currentTotal = getTotalWithoutTips(trip, isMinimumFareEnabled)
            val inputText = if (type == "percentage") percentageText else fixedText
            // Validation uses the text for the selected type. Empty text shows no error but leaves
            // confirm disabled.
            val validationResult = validateDiscountInput(inputText, type)

            updateUiState { currentState ->
                currentState.copy(
                    tipStepState =
                        currentState.tipStepState.copy(
                            discountDialogState =
                                DiscountDialogState(
                                    type = type,
                                    percentageText = percentageText,
                                    fixedText = fixedText,
                                    currentTotal = currentTotal.toFloat(),
                                    existingDiscountId = existingDiscount?.id,
                                    reason = existingDiscount?.reason ?: "",
                                    hasValidationError = validationResult.hasError,
                                    validationErrorMessageRes = validationResult.errorMessageRes,
                                    isConfirmEnabled = validationResult.isValid,
                                ),
                        ),
                )
            }
        }
    }

    /**
     * Handles discount dialog values changed.
     */
    fun onDiscountDialogValuesChanged(
        type: String? = null,
        percentageText: String? = null,
        fixedText: String? = null,
        reason: String? = null,
    ) {
        // Null arguments keep the current dialog values. Each change re-runs validation through
        // updateDiscountDialogState.
        updateDiscountDialogState(type, percentageText, fixedText, reason = reason)
    }

    /**
     * Handles confirm discount button - applies or updates discount via API.
     */
    fun onDiscountConfirmTapped() {
        // Does nothing when no dialog is open. The values are parsed from the dialog state as it
        // is at tap time.
        val dialogState = uiState.value.tipStepState.discountDialogState ?: return

        val percentage =
            if (dialogState.type == "percentage") {
                dialogState.percentageText.toFloatOrNull()
            } else {
                null
            }
        val fixed =
            if (dialogState.type == "fixed") {
                dialogState.fixedText.toFloatOrNull()
            } else {
                null
            }

        // Only the field for the selected type counts. For example, a fixed "12.50" parses to 12.5
        // and is accepted, while "0" or unparsable text goes to the error toast.
        val hasValidValues =
            when (dialogState.type) {
                "percentage" -> percentage != null && percentage > 0
                "fixed" -> fixed != null && fixed > 0
                else -> false
            }

        if (!hasValidValues) {
            showDiscountErrorDialog()
            return
        }

        // Loading is set before the request is launched, so repeated taps see the dialog in its
        // loading state.
        updateDiscountDialogState(isLoading = true)

        viewModelScope.launch(Dispatchers.IO) {
            val fetchResult =
                if (dialogState.existingDiscountId != null) {
                    tripRepository.updateDiscountOnTrip(
                        tripId,
                        dialogState.existingDiscountId,
                        dialogState.type,
                        percentage,
                        fixed,
                        dialogState.reason,
                    )
                } else {
                    tripRepository.applyDiscountToTrip(
                        tripId,
                        dialogState.type,
                        percentage,
                        fixed,
                        dialogState.reason,
                    )
                }

            // The returned trip is written to the local store, and the combine refreshes the
            // totals from it. The dialog then closes.
            if (fetchResult.isSuccess) {
                val updatedTrip = fetchResult.getOrNull()
                updatedTrip?.let { sqliteUtils.insertTrip(it) }

                onDialogDismissed()
            } else {
                // A cancellation comes back from the repository as a failed Result.
                (fetchResult.exceptionOrNull() as? CancellationException)?.let { throw it }
                // Reached only for failures other than cancellation. The toast clears loading but
                // leaves the dialog open for another try.
                showDiscountErrorDialog()
            }
        }
    }

    /**
     * Handles delete discount button - removes discount from trip.
     */
    fun onDiscountDeleteTapped() {
        // Loading is set on the calling thread. The id is then read from the UI state inside the
        // IO coroutine.
        updateDiscountDialogState(isLoading = true)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val discountId =
                    uiState.value.tipStepState.discountDialogState
                        ?.existingDiscountId

                // A dialog opened for a trip with no discount has no id to delete and ends in the
                // error toast.
                if (discountId == null) {
                    showDiscountErrorDialog()
                    return@launch
                }

                val fetchResult =
                    tripRepository.removeDiscountFromTrip(tripId, discountId)

                // On success the local store receives the updated trip and the dialog closes, as
                // in onDiscountConfirmTapped. Failures and exceptions show the error toast.
                if (fetchResult.isSuccess) {
                    val updatedTrip = fetchResult.getOrNull()
                    updatedTrip?.let { sqliteUtils.insertTrip(it) }

                    onDialogDismissed()
                } else {
                    showDiscountErrorDialog()
                }
            } catch (e: Exception) {
                showDiscountErrorDialog()
            }
        }
    }

    /**
     * Updates discount dialog state with individual field changes.
     */
    private fun updateDiscountDialogState(
        type: String? = null,
        percentageText: String? = null,
        fixedText: String? = null,
        isLoading: Boolean? = null,
        existingDiscountId: String? = null,
        reason: String? = null,
    ) {
        // Each argument left null keeps its current value, so existingDiscountId cannot be cleared
        // through here. Validation is recomputed on every call from the text of the resulting
        // type. Switching to "fixed" with an empty fixed field, for example, disables confirm
        // without showing an error. Nothing changes while the dialog is closed.
        updateUiState { currentState ->
            val currentDialogState = currentState.tipStepState.discountDialogState
            if (currentDialogState != null) {
                val newPercentageText = percentageText ?: currentDialogState.percentageText
                val newFixedText = fixedText ?: currentDialogState.fixedText
                val newType = type ?: currentDialogState.type
                val inputText = if (newType == "percentage") newPercentageText else newFixedText
                val validationResult = validateDiscountInput(inputText, newType)

                currentState.copy(
                    tipStepState =
                        currentState.tipStepState.copy(
                            discountDialogState =
                                DiscountDialogState(
                                    type = newType,
                                    percentageText = newPercentageText,
                                    fixedText = newFixedText,
                                    currentTotal = currentDialogState.currentTotal,
                                    isLoading = isLoading ?: currentDialogState.isLoading,
                                    existingDiscountId = existingDiscountId ?: currentDialogState.existingDiscountId,
                                    reason = reason ?: currentDialogState.reason,
                                    hasValidationError = validationResult.hasError,
                                    validationErrorMessageRes = validationResult.errorMessageRes,
                                    isConfirmEnabled = validationResult.isValid,
                                ),
                        ),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * Shows discount error dialog.
     */
    private fun showDiscountErrorDialog() {
        // Shows a toast rather than a dialog, then clears loading and keeps the dialog open.
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.discount_error_message)))
        updateDiscountDialogState(isLoading = false)
    }

    /**
     * The combine copies discountDialogState from the current state, so once cleared here it stays
     * null until onManageDiscountsClicked opens it again.
     */
    fun onDialogDismissed() {
        updateUiState { currentState ->
            currentState.copy(
                tipStepState = currentState.tipStepState.copy(discountDialogState = null),
            )
        }
    }

    /**
     * Formats subtotal + tip + fees.
     */
    private fun formatTotal(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
        optimisticTip: Float?,
    ): String? {
        // Returns null without a currency code. The tip comes from the override, else the first
        // tip fee, else 0. A subtotal of 2000 minor units with a tip of 4.25 in a two-decimal
        // currency gives 2000 + 425 = 2425 before formatting.
        val currencyCode = trip.fareInfo?.currencyCode ?: return null

        val totalWithoutTips = getTotalWithoutTips(trip, isMinimumFareEnabled)
        val tipAmount = optimisticTip ?: (trip.fees?.find { it.isTip }?.price ?: 0f)
        val tipInMinorUnits = CurrencyUtil.convertToInteger(currencyCode, tipAmount)
        val totalWithTips = totalWithoutTips + tipInMinorUnits

        return CurrencyAmount(totalWithTips, currencyCode).format()
    }

    /**
     * Gets the step-specific UI state for the Invoice Link step.
     */
    private fun getInvoiceLinkStepState(
        trip: Trip,
        isMinimumFareEnabled: Boolean,
        optimisticTip: Float?,
        qrCodeBitmap: Bitmap?,
        paymentUrl: String?,
    ): InvoiceLinkStepState {
        // The total shows as empty text when it cannot be formatted.
        val totalAmount = formatTotal(trip, isMinimumFareEnabled, optimisticTip) ?: ""

        // A QR state exists only when both the bitmap and the URL are set. Its dark-theme flag is
        // read from the UI state as it stood before this combine run's update.
        return InvoiceLinkStepState(
            qrCodeState = qrCodeBitmap?.let { bitmap ->
                paymentUrl?.let { url ->
                    QrCodeState(
                        url = url,
                        size = 180.dp,
                        isDarkTheme = currentState.isDarkTheme,
                        testTag = "payment_qr_code",
                        onClick = { onPaymentQrCodeClicked() },
                        contentDescription = StringWrapper.fromResource(R.string.payment_qr_code),
                    )
                }
            },
            sharePaymentLinkButton =
                ButtonState(
                    testTag = "share_payment_link_button",
                    text = StringWrapper.fromResource(R.string.share_payment_link),
                    isVisible = true,
                    isEnabled = true,
                    onClick = { onSharePaymentLinkClicked() },
                    style = MeterButtonStyle.Primary,
                ),
            formattedTotal = totalAmount,
            qrCodeBitmap = qrCodeBitmap,
        )
    }

    /**
     * Initializes QR code for payment link.
     */
    private fun initializeQrCode(userPreferences: UserPreferences) {
        // Launched from inside the combine. It writes the URL first and the bitmap second, and
        // each write re-runs the combine. An exception is only logged.
        viewModelScope.launch {
            try {
                // The same rider URL is used for the QR content, its click action and the share
                // button.
                val riderUrl = EnvironmentUtils.getRiderTripUrl(tripId)
                this@PostTripFlowViewModel.paymentUrl.value = riderUrl

                val isDarkTheme = currentState.isDarkTheme

                // The bitmap is generated at 540 by 540 pixels, while QrCodeState above sets a
                // display size of 180.dp.
                val bitmap =
                    generateQRCode(
                        text = riderUrl,
                        width = 540,
                        height = 540,
                        isDarkTheme = isDarkTheme ?: isSystemDarkTheme,
                    )

                this@PostTripFlowViewModel.qrCodeBitmap.value = bitmap
            } catch (e: Exception) {
                SentryLogger.e("Failed to generate QR code: ${e.message}")
            }
        }
    }

    /**
     * UPLOADING_TRIP and PAYMENT_COMPLETE have no title. Every other step maps to its own string.
     */
    private fun getStepTitle(step: PostTripFlowStep): StringWrapper? =
        when (step) {
            PostTripFlowStep.UPLOADING_TRIP -> null
            PostTripFlowStep.TIP -> StringWrapper.fromResource(R.string.select_tip)
            PostTripFlowStep.PAYMENT_METHOD -> StringWrapper.fromResource(R.string.payment)
            PostTripFlowStep.CASH -> StringWrapper.fromResource(R.string.cash_payment)
            PostTripFlowStep.INVOICE_LINK -> StringWrapper.fromResource(R.string.invoice_link)
            PostTripFlowStep.PAYMENT_COMPLETE -> null // Payment complete step has no title
        }

    /**
     * Validates discount input and returns validation state.
     */
    private fun validateDiscountInput(
        inputText: String,
        type: String,
    ): ValidationResult {
        // Returns one of three outcomes: empty input is neither an error nor valid, a formatting
        // error disables confirm with a type-specific message, and a well-formed value must still
        // be above 0.
        if (inputText.isEmpty()) {
            return ValidationResult(hasError = false, errorMessageRes = null, isValid = false)
        }

        // Unparsable text counts as 0. It is caught below as a formatting error or as a
        // non-positive amount.
        val value = inputText.toFloatOrNull() ?: 0f
        val isValidAmount = value > 0

        val hasFormattingError =
            when (type) {
                "percentage" -> {
                    // Percentages must be whole numbers made only of digits. "15" is valid, "15.5"
                    // is a formatting error, and "0" is well formed but not valid.
                    val isValidFormat = inputText.all { it.isDigit() } && inputText.toIntOrNull() != null
                    !isValidFormat
                }
                "fixed" -> {
                    val isValidNumber = inputText.toFloatOrNull() != null
                    // Fixed amounts need digits with at most two decimal places. "12.5" passes,
                    // while "12.345" and ".5" are formatting errors.
                    val isValidDecimalFormat = inputText.matches(Regex("^\\d+(\\.\\d{1,2})?$"))
                    !(isValidNumber && isValidDecimalFormat)
                }
                else -> false
            }

        val errorMessageRes = if (type == "percentage") R.string.percentage_format_error else R.string.fixed_format_error

        return when {
            // A formatting error takes priority over the amount check, so "-5" as a percentage
            // reports the format message.
            hasFormattingError -> ValidationResult(hasError = true, errorMessageRes = errorMessageRes, isValid = false)
            !isValidAmount -> ValidationResult(hasError = false, errorMessageRes = null, isValid = false)
            else -> ValidationResult(hasError = false, errorMessageRes = null, isValid = true)
        }
    }

    // Factory that supplies the view model's dependencies
    class Factory(
        private val tripId: String,
        private val isSystemDarkTheme: Boolean,
        private val tipMemo: String,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always returns this view model, built from the repository
         * singletons and the values passed to the Factory.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PostTripFlowViewModel(
                tripId = tripId,
                isSystemDarkTheme = isSystemDarkTheme,
                sqliteUtils = SqliteUtils.getInstance(),
                tripRepository = TripRepository.getInstance(),
                profileRepository = ProfileRepository.getInstance(),
                dataStoreRepository = DataStoreRepository.getInstance(),
                realtimeRepository = SupabaseRealtimeRepository.getInstance(),
                tipMemo = tipMemo,
                userNavigationRepository = UserNavigationRepository.getInstance(),
            ) as T
        }
    }
}
