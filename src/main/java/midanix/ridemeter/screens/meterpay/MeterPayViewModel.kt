/*
 * Drives a card-reader payment for one trip as a state machine of PaymentStep values held in a
 * StateFlow. Whenever the step changes while the model is active, viewState maps it to a ViewState
 * for display and sends an ExecutePaymentStep effect to whoever collects viewEffects. The outcome
 * of each step comes back through onPaymentStepSuccessful or onPaymentStepFailure, which choose
 * the next step. start() must be called before callbacks have any effect, and reset() stops them
 * again. Server calls go through the repositories, and step outcomes, button taps and terminal
 * events are tracked for analytics.
 */
package midanix.ridemeter.screens.meterpay

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

import io.sentry.android.core.SentryLogcatAdapter

import java.util.Locale

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import midanix.ridemeter.R
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.repository.TripRepository

private const val TAG = "StripeTapToPayVM"

class MeterPayViewModel(
    val tripId: String,
    val totalCost: Long,
    private val meterPayRepository: MeterPayRepository = MeterPayRepository.getInstance(),
    private val tripRepository: TripRepository = TripRepository.getInstance(),
    private val analyticsRepository: AnalyticsRepository = AnalyticsRepository.getInstance(),
    private val currencyRepository: CurrencyRepository = CurrencyRepository.getInstance()
) : ViewModel() {
    /**
     * True between start() and reset(). While false, step callbacks are ignored and viewState
     * sends no ExecutePaymentStep effects.
     */
    var isActive = false
        private set
    /**
     * The step most recently sent as an effect, so one step is never sent twice. Most PaymentStep
     * subclasses are plain classes compared by identity, so a fresh PaymentFailed with the same
     * message still counts as new. The data objects Initializing and PaymentSuccessful compare
     * equal to themselves.
     */
    private var lastExecutedPaymentStep: PaymentStep? = null

    /**
     * One stage of the payment: the status text, whether cancel is offered, whether a spinner
     * shows and which buttons appear. Subclasses carry the data the next stage needs.
     */
    sealed class PaymentStep(
        @StringRes val statusMessageRes: Int,
        val canCancel: Boolean,
        val isLoading: Boolean,
        val buttons: List<PaymentStepButton> = emptyList()
    ) {
        /**
         * First step after start() or a retry. Its success leads to reader discovery for Tap to
         * Pay.
         */
        data object Initializing : PaymentStep(R.string.ttp_initializing, canCancel = true, isLoading = true)
        /**
         * Its success leads to Bluetooth reader discovery.
         */
        class CheckBluetoothPermissions protected constructor() : PaymentStep(0, canCancel = false, isLoading = false)
        /**
         * Success must pass the chosen Reader as data.
         */
        class DiscoveringReaders(val readerType: ReaderType) : PaymentStep(R.string.ttp_finding_available_readers, canCancel = true, isLoading = true)
        /**
         * Carries the location id resolved on entry. Its success triggers the currency check and
         * the creation of the payment intent on the server.
         */
        class ConnectingToReader(val readerType: ReaderType, val reader: Reader, val locationId: String) : PaymentStep(R.string.ttp_connecting_to_reader, canCancel = true, isLoading = true)
        /**
         * Holds the client secret from the server. Success must pass the retrieved PaymentIntent.
         */
        class RetrievePaymentIntent(val clientSecret: String) : PaymentStep(R.string.ttp_preparing_for_payment, canCancel = true, isLoading = true)
        /**
         * Success must pass the collected PaymentIntent.
         */
        class CollectPayment(val paymentIntent: PaymentIntent) : PaymentStep(R.string.ttp_ready_for_payment, canCancel = true, isLoading = false)
        /**
         * Waits for the user: only the CONFIRM_PAYMENT button advances from here.
         */
        class ConfirmPayment(val paymentIntent: PaymentIntent) : PaymentStep(R.string.ttp_confirm_payment, canCancel = true, isLoading = false, buttons = listOf(PaymentStepButton.CONFIRM_PAYMENT))
        /**
         * Cannot be cancelled. Its success reports completion to the server.
         */
        class ProcessingPayment(val paymentIntent: PaymentIntent) : PaymentStep(R.string.ttp_processing_payment, canCancel = false, isLoading = true)
        /**
         * Final step: further success calls change nothing.
         */
        data object PaymentSuccessful : PaymentStep(R.string.ttp_payment_successful, canCancel = true, isLoading = false)
        /**
         * Shows errorMessage with a retry button that restarts at Initializing.
         */
        class PaymentFailed(val errorMessage: String) : PaymentStep(R.string.ttp_payment_failed, canCancel = true, isLoading = false, buttons = listOf(PaymentStepButton.TRY_AGAIN_ON_FAILURE))
    }

    /**
     * No step here lists BLUETOOTH or TAP_TO_PAY, so a tap on either always leads to
     * PaymentFailed.
     */
    enum class PaymentStepButton(@StringRes val textRes: Int) {
        BLUETOOTH(R.string.ttp_button_bluetooth),
        TAP_TO_PAY(R.string.ttp_button_tap_to_pay),
        CONFIRM_PAYMENT(R.string.ttp_button_confirm),
        TRY_AGAIN_ON_FAILURE(R.string.ttp_button_try_again)
    }

    /**
     * Current step and the single source for viewState and effects. Setting an equal value does
     * not re-emit, which is why start() forces its effect.
     */
    private val _paymentStep = MutableStateFlow<PaymentStep>(PaymentStep.Initializing)
    /**
     * Rendezvous channel: each send suspends until a collector takes the effect, so effects wait
     * rather than drop while no one collects.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()
    /**
     * Built on first access. asLiveData collects the step flow only while the LiveData is
     * observed, so effects from this mapping depend on an observer. mapLatest cancels an
     * unfinished mapping when a newer step arrives.
     */
    val viewState: LiveData<ViewState> by lazy {
        _paymentStep.mapLatest { paymentStep ->
            if (isActive && paymentStep != lastExecutedPaymentStep) {
                lastExecutedPaymentStep = paymentStep
                // Sent from its own coroutine, so the effect waits for a collector on this
                // rendezvous channel.
                sendViewEffect(ViewEffects.ExecutePaymentStep(paymentStep))
            }
            // errorMessage is set only for PaymentFailed; every other field is copied straight
            // from the step.
            ViewState(
                statusMessageRes = paymentStep.statusMessageRes,
                errorMessage = (paymentStep as? PaymentStep.PaymentFailed)?.errorMessage,
                canCancel = paymentStep.canCancel,
                isLoading = paymentStep.isLoading,
                buttons = paymentStep.buttons,
            )
        }.asLiveData()
    }
    /**
     * One-off commands for the view, kept apart from the ViewState that LiveData keeps for new
     * observers.
     */
    sealed class ViewEffects {
        class ExecutePaymentStep(val paymentStep: PaymentStep) : ViewEffects()
    }

    /**
     * If the step is already Initializing, the StateFlow does not emit, so the effect is sent here
     * directly. Recording it as last executed also stops viewState from sending it a second time
     * when it does emit.
     */
    fun start() {
        val initialPaymentStep = PaymentStep.Initializing
        _paymentStep.value = initialPaymentStep
        isActive = true
        forceExecutePaymentStep(initialPaymentStep)
    }

    /**
     * Sends the effect whatever lastExecutedPaymentStep holds, then counts it as executed.
     */
    private fun forceExecutePaymentStep(paymentStep: PaymentStep) {
        lastExecutedPaymentStep = paymentStep
        sendViewEffect(ViewEffects.ExecutePaymentStep(paymentStep))
    }

    /**
     * Deactivates without touching the current step, so later async results and SDK callbacks are
     * dropped. The next start() begins again at Initializing.
     */
    fun reset() {
        isActive = false
        lastExecutedPaymentStep = null
    }

    /**
     * Every tap is tracked before the state is checked. A tap that does not match the current step
     * is logged and turns into PaymentFailed.
     */
    fun onPaymentStepButtonTapped(paymentStepButton: PaymentStepButton) {
        when (paymentStepButton) {
            PaymentStepButton.BLUETOOTH -> {
                analyticsRepository.track("ttp_btn_tap_bluetooth")
                SentryLogcatAdapter.e(TAG, "Bluetooth button tapped in wrong state: ${_paymentStep.value::class.simpleName}")
                onPaymentStepFailure(errorMessage = "Invalid button action. Please try again.")
            }

            PaymentStepButton.TAP_TO_PAY -> {
                analyticsRepository.track("ttp_btn_tap_tap_to_pay")
                SentryLogcatAdapter.e(TAG, "Tap To Pay button tapped in wrong state: ${_paymentStep.value::class.simpleName}")
                onPaymentStepFailure(errorMessage = "Invalid button action. Please try again.")
            }

            PaymentStepButton.CONFIRM_PAYMENT -> {
                analyticsRepository.track("ttp_btn_tap_confirm_payment")
                if (_paymentStep.value !is PaymentStep.ConfirmPayment) {
                    SentryLogcatAdapter.e(TAG, "Confirm Payment button tapped in wrong state: ${_paymentStep.value::class.simpleName}")
                    onPaymentStepFailure(errorMessage = "Invalid button action. Please try again.")
                    return
                }
                // Confirming counts as the ConfirmPayment step succeeding with its own
                // PaymentIntent, which moves the flow to ProcessingPayment.
                onPaymentStepSuccessful(
                    currentStep = _paymentStep.value,
                    data = (_paymentStep.value as PaymentStep.ConfirmPayment).paymentIntent
                )
            }

            PaymentStepButton.TRY_AGAIN_ON_FAILURE -> {
                analyticsRepository.track("ttp_btn_tap_try_again")
                if (_paymentStep.value !is PaymentStep.PaymentFailed) {
                    SentryLogcatAdapter.e(TAG, "Try Again button tapped in wrong state: ${_paymentStep.value::class.simpleName}")
                    onPaymentStepFailure(errorMessage = "Invalid button action. Please try again.")
                    return
                }
                // Success from PaymentFailed sets Initializing. The previous value was
                // PaymentFailed, so viewState emits and sends a fresh Initializing effect,
                // restarting the whole flow.
                onPaymentStepSuccessful(_paymentStep.value)
            }
        }
    }

    /**
     * Advances from currentStep, the step the caller just finished, not from _paymentStep.value.
     * data must have the type that step expects, or the flow fails. Ignored while inactive.
     */
    fun onPaymentStepSuccessful(currentStep: PaymentStep, data: Any? = null) {
        if (!isActive) return
        analyticsRepository.track("ttp_step_successful_${getStepLoggingPostfix(currentStep)}")
        when (currentStep) {
            is PaymentStep.Initializing -> {
                _paymentStep.value = PaymentStep.DiscoveringReaders(ReaderType.TAP_TO_PAY)
            }

            is PaymentStep.CheckBluetoothPermissions -> {
                _paymentStep.value = PaymentStep.DiscoveringReaders(ReaderType.BLUETOOTH)
            }

            is PaymentStep.DiscoveringReaders -> {
                // Missing or wrong-typed data, such as null, logs the actual class and fails the
                // flow with a discovery message.
                val reader = (data as? Reader) ?: run {
                    SentryLogcatAdapter.e(TAG, "Expected Reader but got ${data?.javaClass?.simpleName}")
                    onPaymentStepFailure(errorMessage = "Failed to discover reader")
                    return
                }
                // Resolves the location id in a coroutine. The new step keeps the reader type
                // chosen at discovery.
                viewModelScope.launch {
                    val locationId = EnvironmentUtils.getStripeTerminalLocationId()
                    _paymentStep.value = PaymentStep.ConnectingToReader(
                        currentStep.readerType,
                        reader,
                        locationId
                    )
                }
            }

            is PaymentStep.ConnectingToReader -> {
                viewModelScope.launch {
                    // Check currency before creating payment intent
                    val currency =
                        currencyRepository.currency.value.currencyCode.lowercase(Locale.US)
                    // The currency code is lowercased first, so "USD" passes and "EUR" fails
                    // before any server call.
                    if (currency != "usd") {
                        SentryLogcatAdapter.e(TAG, "Tap To Pay unsupported currency: $currency")
                        onPaymentStepFailure(errorMessage = "Tap to Pay is only available for USD trips.")
                        return@launch
                    }

                    // A null result takes the else branch and fails the flow.
                    val clientSecret =
                        meterPayRepository.createPaymentIntentForTapToPay(totalCost, currency, tripId)
                    // Drops the result if reset() ran or the step moved on during the request. !==
                    // compares identity, so only this exact ConnectingToReader instance counts.
                    if (!isActive || _paymentStep.value !== currentStep) return@launch
                    if (clientSecret != null) {
                        // Only the client secret string is kept from the response.
                        _paymentStep.value = PaymentStep.RetrievePaymentIntent(
                            clientSecret = clientSecret.clientSecret
                        )
                    } else {
                        SentryLogcatAdapter.e(
                            TAG,
                            "Failed to create payment intent from server for tripId: $tripId"
                        )
                        onPaymentStepFailure(errorMessage = "Failed to create payment intent from server")
                    }
                }
            }

            is PaymentStep.RetrievePaymentIntent -> {
                // Same type guard as discovery: anything but a PaymentIntent fails the flow.
                val paymentIntent = (data as? PaymentIntent) ?: run {
                    SentryLogcatAdapter.e(TAG, "Expected PaymentIntent but got ${data?.javaClass?.simpleName}")
                    onPaymentStepFailure(errorMessage = "Failed to retrieve payment intent")
                    return
                }
                _paymentStep.value = PaymentStep.CollectPayment(paymentIntent = paymentIntent)
            }

            is PaymentStep.CollectPayment -> {
                val paymentIntent = (data as? PaymentIntent) ?: run {
                    SentryLogcatAdapter.e(TAG, "Expected PaymentIntent but got ${data?.javaClass?.simpleName}")
                    onPaymentStepFailure(errorMessage = "Failed to collect payment")
                    return
                }
                // Collection is done; the flow now waits for the confirm button.
                _paymentStep.value = PaymentStep.ConfirmPayment(paymentIntent = paymentIntent)
            }

            is PaymentStep.ConfirmPayment -> {
                val paymentIntent = (data as? PaymentIntent) ?: run {
                    SentryLogcatAdapter.e(TAG, "Expected PaymentIntent but got ${data?.javaClass?.simpleName}")
                    onPaymentStepFailure(errorMessage = "Failed to confirm payment")
                    return
                }
                _paymentStep.value = PaymentStep.ProcessingPayment(paymentIntent = paymentIntent)
            }

            is PaymentStep.ProcessingPayment -> {
                // Reports the payment for the trip and then requests the trip again, in order
                // within one coroutine, before showing success.
                viewModelScope.launch {
                    meterPayRepository.completeTerminalPayment(tripId)
                    tripRepository.getTrip(tripId)
                    _paymentStep.value = PaymentStep.PaymentSuccessful
                }
            }

            is PaymentStep.PaymentSuccessful -> {
                // No-op, final step
            }

            is PaymentStep.PaymentFailed -> {
                // Retry restarts from the first step rather than resuming where the flow failed.
                _paymentStep.value = PaymentStep.Initializing
            }
        }
    }

    /**
     * Message order: the SDK exception's message, then errorMessage, then "Unknown error". The
     * failing step's name is read before PaymentFailed replaces it. Ignored while inactive.
     */
    fun onPaymentStepFailure(
        terminalException: TerminalException? = null,
        errorMessage: String? = null
    ) {
        if (!isActive) return
        val stepLoggingPostfix = getStepLoggingPostfix(_paymentStep.value)

        val message = terminalException?.errorMessage ?: errorMessage ?: "Unknown error"
        SentryLogcatAdapter.e(
            TAG,
            "Payment step failed at $stepLoggingPostfix: $message",
            terminalException
        )
        analyticsRepository.track("ttp_step_failure_${stepLoggingPostfix}")
        _paymentStep.value = PaymentStep.PaymentFailed(
            errorMessage = message
        )
    }

    /**
     * Reads the current step directly, without going through viewState.
     */
    fun getCurrentPaymentStep(): PaymentStep {
        return _paymentStep.value
    }

    /**
     * Connection and payment status changes are only recorded for analytics; they never move the
     * step.
     */
    fun onConnectionStatusChange(status: ConnectionStatus) {
        analyticsRepository.track("ttp_terminal_connection_status_change:${status.name}")
    }

    fun onPaymentStatusChange(status: PaymentStatus) {
        analyticsRepository.track("ttp_terminal_payment_status_change:${status.name}")
    }

    fun onTtpReaderDisconnect(reason: DisconnectReason) {
        analyticsRepository.track("ttp_reader_disconnect:${reason.name}")
    }

    /**
     * Reconnect events are tracked only; reader, cancelReconnect and reason are unused.
     */
    fun onTtpReaderReconnectStarted(reader: Reader, cancelReconnect: Cancelable, reason: DisconnectReason) {
        analyticsRepository.track("ttp_reader_reconnect_started")
    }

    fun onTtpReaderReconnectSucceeded(reader: Reader) {
        analyticsRepository.track("ttp_reader_reconnect_succeeded")
    }

    fun onTtpReaderReconnectFailed(reader: Reader) {
        analyticsRepository.track("ttp_reader_reconnect_failed")
    }

    /**
     * Launches one coroutine per effect because send suspends until a collector receives it. The
     * coroutines belong to viewModelScope, so pending sends end when the view model is cleared.
     */
    private fun sendViewEffect(viewEffect: ViewEffects) {
        viewModelScope.launch {
            _viewEffects.send(viewEffect)
        }
    }

    /**
     * Suffixes for analytics events and failure logs. As a when expression over the sealed class
     * it must cover every step, so a new step needs a branch here.
     */
    private fun getStepLoggingPostfix(paymentStep: PaymentStep): String {
        return when (paymentStep) {
            is PaymentStep.Initializing -> "initializing"
            is PaymentStep.CheckBluetoothPermissions -> "checkBluetoothPermissions"
            is PaymentStep.DiscoveringReaders -> "discoveringReaders"
            is PaymentStep.ConnectingToReader -> "connectingToReader"
            is PaymentStep.RetrievePaymentIntent -> "retrievePaymentIntent"
            is PaymentStep.CollectPayment -> "collectPayment"
            is PaymentStep.ConfirmPayment -> "confirmPayment"
            is PaymentStep.ProcessingPayment -> "processingPayment"
            is PaymentStep.PaymentSuccessful -> "paymentSuccessful"
            is PaymentStep.PaymentFailed -> "paymentFailed"
        }
    }

    /**
     * TAP_TO_PAY is chosen from Initializing and BLUETOOTH from CheckBluetoothPermissions.
     */
    enum class ReaderType {
        BLUETOOTH, TAP_TO_PAY
    }

    /**
     * Display form of a PaymentStep, rebuilt by viewState for each step.
     */
    data class ViewState(
        val statusMessageRes: Int,
        val errorMessage: String?,
        val canCancel: Boolean,
        val isLoading: Boolean,
        val buttons: List<PaymentStepButton>,
    )
}
