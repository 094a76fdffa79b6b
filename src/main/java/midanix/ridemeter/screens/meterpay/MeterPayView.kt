/*
 * The composable builds a per-trip MeterPayViewModel, mirrors its LiveData viewState into Compose
 * state, and collects its viewEffects. Each ExecutePaymentStep effect runs executePaymentStep,
 * which calls Stripe Terminal and reports through onPaymentStepSuccessful or onPaymentStepFailure.
 * Two file-level variables are shared across calls: listenerViewModel, which routes the
 * process-wide Terminal listener, and discoveryCancelable, which lets disposal stop a running
 * reader discovery. start() is launched in its own effect, declared after the effect collector.
 */
package midanix.ridemeter.screens.meterpay

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.repository.MeterPayRepository

/**
 * The Tap to Pay dialog. MeterPayViewModel decides the steps; each step it asks for is carried out
 * here against Stripe Terminal, and the outcome is reported back as success or failure.
 */
@Composable
fun MeterPayView(
    tripId: String,
    totalFare: Long,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying by tripId keeps trips apart. The initializer runs only when no instance exists for
    // the key, so a later totalFare for the same trip is not applied.
    val viewModel: MeterPayViewModel = viewModel(
        key = "meter_pay_$tripId",
        factory = viewModelFactory { initializer { MeterPayViewModel(tripId, totalFare) } },
    )
    // viewState stays null until the first LiveData value arrives; the dialog treats null as
    // loading and cancellable.
    var viewState by remember { mutableStateOf<MeterPayViewModel.ViewState?>(null) }

    // viewState only produces step effects while it is observed.
    DisposableEffect(viewModel, lifecycleOwner) {
        // The observer copies each LiveData value into Compose state, which triggers
        // recomposition.
        val observer = Observer<MeterPayViewModel.ViewState> { viewState = it }
        viewModel.viewState.observe(lifecycleOwner, observer)
        // Disposal removes the observer, cancels any discovery still running while ignoring the
        // result of the cancel, and then resets the view model.
        onDispose {
            viewModel.viewState.removeObserver(observer)
            discoveryCancelable?.cancel(object : Callback {
                override fun onSuccess() = Unit
                override fun onFailure(e: TerminalException) = Unit
            })
            // Clearing the handle stops a later disposal from cancelling the same discovery again.
            discoveryCancelable = null
            viewModel.reset()
        }
    }
    // This collector lives as long as this view model stays in the composition.
    LaunchedEffect(viewModel) {
        viewModel.viewEffects.collect { effect ->
            when (effect) {
                // Carried out after the collector is back waiting, so the view model's next send
                // is received at once.
                is MeterPayViewModel.ViewEffects.ExecutePaymentStep ->
                    launch(Dispatchers.Main) { executePaymentStep(context, viewModel, effect.paymentStep) }
            }
        }
    }
    // start() runs once per view model instance in this composition.
    LaunchedEffect(viewModel) { viewModel.start() }

    val state = viewState
    // Only canCancel == false blocks dismissal; a null state or a null canCancel both allow it,
    // because null != false.
    AlertDialog(
        modifier = Modifier.testTag("meter_pay_dialog"),
        onDismissRequest = { if (state?.canCancel != false) onDismiss() },
        title = lambda1533709879,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A resource id of 0 is treated as no status message.
                if (state != null && state.statusMessageRes != 0) {
                    Text(
                        text = stringResource(state.statusMessageRes),
                        modifier = Modifier.testTag("meter_pay_status"),
                        textAlign = TextAlign.Center,
                    )
                }
                state?.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                }
                // The spinner shows before the first state arrives and whenever isLoading is true.
                if (state == null || state.isLoading) CircularProgressIndicator()
            }
        },
        confirmButton = {
            state?.buttons?.forEach { button ->
                FilledTonalButton(onClick = { viewModel.onPaymentStepButtonTapped(button) }) {
                    // Each button listed in the state is drawn, and a tap returns that button to
                    // the view model.
                    Text(stringResource(button.textRes))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = state?.canCancel != false) {
                // The cancel button uses the same rule as onDismissRequest.
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

/**
 * The Terminal listener is registered once per process, so it reads this variable when a callback
 * arrives instead of holding a view model.
 */
private var listenerViewModel: MeterPayViewModel? = null
/**
 * This holds the handle from the latest discoverReaders call and is shared between
 * executePaymentStep and the dispose block.
 */
private var discoveryCancelable: Cancelable? = null

/**
 * The Terminal is set up once per process, with the repository fetching its connection tokens from
 * the server and its status changes reported to the view model.
 */
private fun ensureTerminalInitialized(context: Context, viewModel: MeterPayViewModel) {
    // The assignment comes before the initialized check, so a later view model receives status
    // callbacks even when initTerminal is skipped.
    listenerViewModel = viewModel
    if (Terminal.isInitialized()) return
    // The application context is passed so the process-wide Terminal does not hold on to an
    // activity.
    Terminal.initTerminal(
        context.applicationContext,
        LogLevel.NONE,
        MeterPayRepository.getInstance(),
        object : TerminalListener {
            override fun onConnectionStatusChange(status: ConnectionStatus) {
                listenerViewModel?.onConnectionStatusChange(status)
            }
            override fun onPaymentStatusChange(status: PaymentStatus) {
                listenerViewModel?.onPaymentStatusChange(status)
            }
        },
    )
}

/**
 * Each branch either reports success at once, starts an asynchronous Terminal call whose callback
 * reports, or does nothing and waits for the driver's button.
 */
private fun executePaymentStep(context: Context, viewModel: MeterPayViewModel, step: MeterPayViewModel.PaymentStep) {
    // Callback failures and thrown TerminalExceptions both end in onPaymentStepFailure.
    val failure = { e: TerminalException -> viewModel.onPaymentStepFailure(terminalException = e) }
    // Retrieving, collecting and confirming all share this callback, which reports the returned
    // intent with the step that asked for it.
    val intentCallback = object : PaymentIntentCallback {
        override fun onSuccess(paymentIntent: PaymentIntent) = viewModel.onPaymentStepSuccessful(step, paymentIntent)
        override fun onFailure(e: TerminalException) = failure(e)
    }
    try {
        when (step) {
            is MeterPayViewModel.PaymentStep.Initializing -> {
                ensureTerminalInitialized(context, viewModel)
                viewModel.onPaymentStepSuccessful(step)
            }
            is MeterPayViewModel.PaymentStep.CheckBluetoothPermissions -> viewModel.onPaymentStepSuccessful(step)
            is MeterPayViewModel.PaymentStep.DiscoveringReaders -> {
                // The reader type picks the matching discovery configuration.
                val config = when (step.readerType) {
                    MeterPayViewModel.ReaderType.TAP_TO_PAY -> DiscoveryConfiguration.TapToPayDiscoveryConfiguration()
                    MeterPayViewModel.ReaderType.BLUETOOTH -> DiscoveryConfiguration.BluetoothDiscoveryConfiguration()
                }
                // Discovery can report many times. An empty list returns without setting the flag,
                // so updates of [], [A] and then [A, B] report A exactly once.
                var reported = false
                // The handle is kept so disposal can cancel the discovery. Discovery's own
                // onSuccess adds nothing, because a reader is reported through the listener.
                discoveryCancelable = Terminal.getInstance().discoverReaders(
                    config,
                    object : DiscoveryListener {
                        override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                            // The first reader found is used; later updates are ignored.
                            val reader = readers.firstOrNull() ?: return
                            if (!reported) {
                                reported = true
                                viewModel.onPaymentStepSuccessful(step, reader)
                            }
                        }
                    },
                    object : Callback {
                        override fun onSuccess() = Unit
                        override fun onFailure(e: TerminalException) = failure(e)
                    },
                )
            }
            is MeterPayViewModel.PaymentStep.ConnectingToReader -> {
                // One object implements both listener interfaces, so either connection
                // configuration can take it. Its events go to the onTtp* methods whatever the
                // reader type is.
                val listener = object : TapToPayReaderListener, MobileReaderListener {
                    override fun onDisconnect(reason: DisconnectReason) = viewModel.onTtpReaderDisconnect(reason)
                    override fun onReaderReconnectStarted(reader: Reader, cancelReconnect: Cancelable, reason: DisconnectReason) =
                        viewModel.onTtpReaderReconnectStarted(reader, cancelReconnect, reason)
                    override fun onReaderReconnectSucceeded(reader: Reader) = viewModel.onTtpReaderReconnectSucceeded(reader)
                    override fun onReaderReconnectFailed(reader: Reader) = viewModel.onTtpReaderReconnectFailed(reader)
                }
                // The reader and location come from the step.
                Terminal.getInstance().connectReader(
                    step.reader,
                    when (step.readerType) {
                        MeterPayViewModel.ReaderType.TAP_TO_PAY -> ConnectionConfiguration.TapToPayConnectionConfiguration(TapUseCase.Pay(step.locationId), true, listener)
                        MeterPayViewModel.ReaderType.BLUETOOTH -> ConnectionConfiguration.BluetoothConnectionConfiguration(step.locationId, true, listener)
                    },
                    object : ReaderCallback {
                        // Connection success reports the connected reader with the step.
                        override fun onSuccess(reader: Reader) = viewModel.onPaymentStepSuccessful(step, reader)
                        override fun onFailure(e: TerminalException) = failure(e)
                    },
                )
            }
            is MeterPayViewModel.PaymentStep.RetrievePaymentIntent ->
                Terminal.getInstance().retrievePaymentIntent(step.clientSecret, intentCallback)
            is MeterPayViewModel.PaymentStep.CollectPayment ->
                Terminal.getInstance().collectPaymentMethod(step.paymentIntent, intentCallback)
            // The driver confirms with the button the step offers.
            is MeterPayViewModel.PaymentStep.ConfirmPayment -> Unit
            is MeterPayViewModel.PaymentStep.ProcessingPayment ->
                Terminal.getInstance().confirmPaymentIntent(step.paymentIntent, intentCallback)
            is MeterPayViewModel.PaymentStep.PaymentSuccessful, is MeterPayViewModel.PaymentStep.PaymentFailed -> Unit
        }
    } catch (e: TerminalException) {
        // Only TerminalException is caught here, so other exception types propagate out of the
        // launched coroutine.
        failure(e)
    }
}
