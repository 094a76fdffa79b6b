/*
 * Drives a trip receipt screen. It watches one trip row from the local SQLite store and mirrors
 * its checkout session, server receipt data, decoded route polyline and formatted tip and total
 * into state flows. It re-uploads the trip when the trip is dirty or a refresh was requested and
 * the user is logged in. Tip buttons rewrite the trip's fee list locally, recompute cost and hand
 * the new trip to a background writer. Paid actions are gated on Meter Pro, with a token dialog as
 * the alternative when a remote flag and a positive token count allow it, and one-shot navigation
 * and toasts go out through a channel.
 */
package midanix.ridemeter.receipt

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.R
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.fees.FeeLineItemRepository
import midanix.ridemeter.models.Cost
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.StripeCheckoutSession
import midanix.ridemeter.models.Trip
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.common.composable.QrCodeParams
import java.util.Locale
import java.util.TimeZone

/**
 * Built through Factory, which keys it by the trip's client_id; that id selects the SQLite row
 * whose flow drives most of the state below.
 */
class SendReceiptViewModel(
    val tripId: String,
    private val shouldNavigateToTabsAfterClose: Boolean,
    private val sendReceiptRepository: SendReceiptRepository,
    private val currencyRepository: CurrencyRepository,
    internal val dataStoreRepository: DataStoreRepository,
    private val profileRepository: ProfileRepository,
    feeLineItemRepository: FeeLineItemRepository,
    private val adsRepository: AdsRepository,
    application: Application,
    private val supabaseRepository: SupabaseRealtimeRepository
) : AndroidViewModel(application) {
    internal var hasSeenAd = false
    /**
     * Read by every cost calculation in this class and passed to the email request; changing it
     * does not recompute the shown totals until the next trip emission or tip change.
     */
    var isMinimumFareEnabled = false
    /**
     * Set by maybeRefreshCost and cleared at the start of an upload; it is only read when the trip
     * flow emits, so setting it alone does not start an upload.
     */
    private var shouldRefreshTrip: Boolean = false
    /**
     * Assigned from the first non-null trip emission and replaced by mutateTip; methods that read
     * it before that point, such as the tip handlers, throw because the property is not yet
     * initialized.
     */
    internal lateinit var trip: Trip
    /**
     * When closing returns to the tabs, this screen acts as the flow's root for back handling, so
     * no back button is shown.
     */
    val shouldShowBackButton =
        !shouldNavigateToTabsAfterClose

    /**
     * One-shot commands for the screen, delivered through _viewEffects rather than state so they
     * are not replayed after being handled.
     */
    sealed class ViewEffects {
        data object Show : ViewEffects()
        data object CloseFlow : ViewEffects()
        data object GoBack : ViewEffects()
        /**
         * Carries the total as a Float for the payment app hand-off.
         */
        class LaunchPayPalHere(val totalCost: Float) : ViewEffects()
        class LaunchSquare(val totalCost: Float) : ViewEffects()
        data object LaunchUpgradeMeterProScreen : ViewEffects()
        data object NavigateToProfileScreen : ViewEffects()
        class NavigateToAddFeeScreen(val tripId: String, val fareInfo: Fare) : ViewEffects()

        class SignInScreen(
            @StringRes val toastStringRes: Int
        ) : ViewEffects()

        data object NavigateToUpgradeToProScreen : ViewEffects()
        class ShowToast(val toastText: String) : ViewEffects()
        data object ReceiptNotLoadedToast : ViewEffects()
        data object ShowAd : ViewEffects()
    }

    /**
     * A default Channel is rendezvous: send suspends until a collector receives, which is why
     * every send here is wrapped in a coroutine, and receiveAsFlow hands each effect to only one
     * collector.
     */
    internal val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Starts true so the screen shows loading until the first trip emission decides whether an
     * upload is needed.
     */
    private val _loading: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    val profile = profileRepository.user

    private val _htmlReceipt: MutableStateFlow<String?> = MutableStateFlow(null)
    val htmlReceipt = _htmlReceipt.asStateFlow()

    private val _showVenmoQrCode = MutableStateFlow<QrCodeParams?>(null)
    private val showVenmoQrCode = _showVenmoQrCode.asStateFlow()

    private val _isEmailInputDialogOpen = MutableStateFlow(false)
    val isEmailInputDialogOpen = _isEmailInputDialogOpen.asStateFlow()

    private val _isTenPercentTipSelected: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isTenPercentTipSelected = _isTenPercentTipSelected.asStateFlow()

    private val _isFifteenPercentTipSelected: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isFifteenPercentTipSelected = _isFifteenPercentTipSelected.asStateFlow()

    private val _isTwentyPercentTipSelected: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isTwentyPercentTipSelected = _isTwentyPercentTipSelected.asStateFlow()

    /**
     * Formatted tip text, or null when the computed cost holds no tip fee.
     */
    private val _tipAmount: MutableStateFlow<String?> = MutableStateFlow(null)
    val tipAmount = _tipAmount.asStateFlow()

    private val _tipFee: MutableStateFlow<Fee?> = MutableStateFlow(null)
    val tipFee = _tipFee.asStateFlow()
    private val receiptInfo = MutableStateFlow<ReceiptInfo?>(null)
    val receiptInfoFlow = receiptInfo.asStateFlow()
    /**
     * Starts from the current Meter Pro state and is turned on by showReceipt for logged-in users.
     */
    private val _receiptRenderRequested: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val receiptRenderRequested = _receiptRenderRequested.asStateFlow()

    private val _showPayPalHereTokenDialog = MutableStateFlow(false)
    private val showPayPalHereTokenDialog = _showPayPalHereTokenDialog.asStateFlow()
    private val _showSquareTokenDialog = MutableStateFlow(false)
    private val showSquareTokenDialog = _showSquareTokenDialog.asStateFlow()
    private val _showEmailReceiptTokenDialog = MutableStateFlow(false)
    private val showEmailReceiptTokenDialog = _showEmailReceiptTokenDialog.asStateFlow()

    /**
     * True only when the profile exists and its Venmo username has non-blank text.
     */
    private val isVenmoUserNameSet =
        profileRepository.user.map { user -> user?.venmo_username?.isNotBlank() == true }

    /**
     * Empty until updateCostAmounts first runs for a loaded trip.
     */
    private val _totalAmount = MutableStateFlow("")
    val totalAmount = _totalAmount.asStateFlow()

    /**
     * Emits the stored trip for tripId, or null while no row matches.
     */
    private val tripsFlow = SqliteUtils.getInstance().getTripFlow(tripId)
    private val _stripeCheckoutUrl = MutableStateFlow<String?>(null)
    val stripeCheckoutUrl = _stripeCheckoutUrl.asStateFlow()
    private val _stripeCheckoutSession = MutableStateFlow<StripeCheckoutSession?>(null)
    val stripeCheckoutSession = _stripeCheckoutSession.asStateFlow()
    /**
     * Shows the Stripe checkout button whenever the latest trip carries a checkout session,
     * independent of whether that session has a URL.
     */
    val shouldShowStripeCheckoutButton =
        tripsFlow.map { updatedTrip -> updatedTrip?.stripe_account_checkout_sessions != null }

    private val _latLngPolylineList = MutableStateFlow<List<LatLng>?>(null)
    val latLngPolylineList = _latLngPolylineList.asStateFlow()

    private val _showAdsDialogFlow = MutableStateFlow(false)
    val showAdsDialogFlow = _showAdsDialogFlow.asStateFlow()
    /**
     * Combines the interstitial ad flow with this view model's state to decide whether an ad
     * should appear.
     */
    val shouldShowAd = ShouldShowAdFlow(adsRepository.interstitialAdFlow, this)

    val currency = currencyRepository.currency.map { it.currencyCode }
    /**
     * Read once at construction, so a remote config change takes effect only for later instances
     * of this view model.
     */
    private val meterProTokenFeature =
        FirebaseRemoteConfig.getInstance().getBoolean("meter_pro_tokens")

    private val feeItems = feeLineItemRepository.getAllItems()

    /**
     * The preferences launcher runs first, then the render flag is seeded; the trip collector is
     * launched last in viewModelScope with the shared API exception handler, so it stops when the
     * view model is cleared.
     */
    init {
        SendReceiptViewModelPreferencesLauncher(application, this).run()
        _receiptRenderRequested.value = InAppPurchaseUtil.getInstance().isMeterProEnabled.value
        // Each emission refreshes every trip-derived flow before deciding on an upload; a null
        // emission is skipped and leaves the previous values in place.
        tripsFlow.onEach { updatedTrip ->
            if (updatedTrip == null) {
                return@onEach
            }
            trip = updatedTrip
            _stripeCheckoutUrl.value = updatedTrip.stripe_account_checkout_sessions?.stripe_checkout_url
            _stripeCheckoutSession.value = updatedTrip.stripe_account_checkout_sessions
            receiptInfo.value = updatedTrip.receipt_info
            // The trip keeps its route as an encoded polyline string; PolyUtil.decode turns it
            // into LatLng points for the map, and a missing string gives a null list.
            _latLngPolylineList.value = updatedTrip.encoded_polyline_locations?.let(PolyUtil::decode)
            // Totals are recomputed on every emission, so a server receipt written back into the
            // trip replaces the local total on the next pass.
            updateCostAmounts(CostUtils.getCost(updatedTrip, isMinimumFareEnabled), application)
            _loading.value = true
            val isLoggedIn = supabaseRepository.isLoggedIn()
            // Upload only when the row has unsynced local edits or a refresh was requested, and
            // only for a logged-in user; otherwise loading is just turned off.
            if ((updatedTrip.dirty || shouldRefreshTrip) && isLoggedIn) {
                // Cleared before the request so a failure does not cause repeated uploads on later
                // emissions; another attempt needs maybeRefreshCost again or a dirty trip.
                shouldRefreshTrip = false
                try {
                    val uploadTripResponse = ApiService.getInstance().uploadTrip(
                        ApiService.UploadTripRequest(
                            updatedTrip
                        )
                    )
                    if (uploadTripResponse.isSuccessful) {
                        // The response is written back to the local store on the IO dispatcher,
                        // which makes tripsFlow emit again with the server copy.
                        withContext(Dispatchers.IO) {
                            SendReceiptViewModelTripInserter(uploadTripResponse).run()
                        }
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown so the collector stops when its scope is cancelled;
                    // any other error is recorded and loading still ends.
                    if (error is CancellationException) throw error
                    FirebaseCrashlytics.getInstance().recordException(error)
                }
                _loading.value = false
            } else {
                _loading.value = false
            }
        }.launchIn(viewModelScope + ApiService.coroutineExceptionHandler)
    }

    /**
     * Emits the upgrade navigation from a coroutine because the channel send suspends.
     */
    private fun onMeterProNotEnabled() {
        viewModelScope.launch {
            _viewEffects.send(
                ViewEffects.NavigateToUpgradeToProScreen
            )
        }
    }

    /**
     * Without Meter Pro, the token dialog opens if tokens are available, otherwise the upgrade
     * screen; with Meter Pro the receipt is sent right away.
     */
    fun onSendEmailReceipt(email: String, isMinimumFareEnabled: Boolean) {
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            viewModelScope.launch {
                if (shouldShowTokenDialog()) {
                    _showEmailReceiptTokenDialog.value = true
                } else {
                    onMeterProNotEnabled()
                }
            }
        } else {
            sendEmailReceipt(email, isMinimumFareEnabled)
        }
    }

    /**
     * Runs the request on a new IO scope that is not tied to viewModelScope, then hops back into
     * viewModelScope to run the success or failure handler; a thrown error is recorded in
     * Crashlytics, logged as an analytics event and ends in a toast.
     */
    fun sendEmailReceipt(email: String, shouldConsumeToken: Boolean) {
        CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
            try {
                val thisCurrency = currencyRepository.currency.value
                // Sends the trip with the device language, selected currency code, recipient,
                // minimum-fare setting, device time zone id and the fare's tax rate, using 0 when
                // the trip has no fare info.
                ApiService.getInstance().postRawJson(
                    trip, Locale.getDefault().language, thisCurrency.currencyCode,
                    email,
                    isMinimumFareEnabled,
                    TimeZone.getDefault().id,
                    trip.fareInfo?.taxRate ?: 0f
                ).apply {
                    if (this.isSuccessful) {
                        viewModelScope.launch {
                            SendReceiptViewModelSendEmailSuccess(this@SendReceiptViewModel, shouldConsumeToken).run()
                        }
                    } else {
                        viewModelScope.launch {
                            SendReceiptViewModelSendEmailFailure(this@SendReceiptViewModel).run()
                        }
                    }
                }
            } catch (error: Throwable) {
                val application = getApplication<Application>()
                FirebaseCrashlytics.getInstance().recordException(error)
                FirebaseAnalytics.getInstance(application).logEvent("post_receipt_fail", null)
                viewModelScope.launch {
                    SendReceiptViewModelSendEmailFailureToast(this@SendReceiptViewModel, application).run()
                }
            }
        }
    }

    /**
     * Publishes the tip fee, formatted tip and total for the current trip. With no server receipt
     * the locally computed total is shown; otherwise the receipt's unit amount, converted using
     * the selected currency code, is shown instead, and any difference from the local total is
     * logged to analytics with both strings.
     */
    private fun updateCostAmounts(cost: Cost, context: android.content.Context) {
        val observedTrip = trip
        // The tip is stored among the trip fees under this fixed id
        val tip =
            observedTrip.fees?.firstOrNull { it.id == "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }

        _tipFee.value = tip
        // The tip text comes from the computed cost rather than the raw fee, so it is the tip cost
        // CostUtils reports for the trip.
        _tipAmount.value =
            cost.feesCost.filter { it.id == "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }.let { tips ->
                if (tips.isNotEmpty()) {
                    Utils.formatCurrency(tips[0].cost, context)
                } else {
                    null
                }
            }

        val totalCost = cost.totalCost
        val info = observedTrip.receipt_info
        val newTotalAmount = Utils.formatCurrency(totalCost, context)
        if (info == null) {
            _totalAmount.value = newTotalAmount
            return
        }

        val removeCurrency = currencyRepository.currency.value.currencyCode
        val formattedUnitAmount =
            Utils.formatCurrency(
                CurrencyAmountUntilUtil.convertToDouble(removeCurrency, info.total.unitAmount),
                getApplication<Application>()
            )

        // Both values are formatted strings, so the mismatch check compares display text rather
        // than raw numbers.
        if (formattedUnitAmount != newTotalAmount) {
            FirebaseAnalytics.getInstance(getApplication<Application>()).logEvent(
                "total_amount_mismatch",
                Bundle().apply {
                    putString("formattedUnitAmount", formattedUnitAmount)
                    putString("localTotalAmount", newTotalAmount)
                }
            )
        }

        _totalAmount.value = formattedUnitAmount
    }

    fun onSendButtonClicked() {
        _isEmailInputDialogOpen.value = true
    }

    fun closeEmailInputDialog() {
        _isEmailInputDialogOpen.value = false
    }

    /**
     * The tip is 10 percent of the total computed with any existing tip removed, so repeated taps
     * do not compound: a 40.00 total without tip gives a 4.00 tip even if a 6.00 tip was already
     * present.
     */
    fun onTenPercentTipClicked(context: android.content.Context) {
        _isTenPercentTipSelected.value = true
        _isFifteenPercentTipSelected.value = false
        _isTwentyPercentTipSelected.value = false
        val observedTrip = trip

        // The copied trip without the tip exists only to compute the base total; mutateTip does
        // its own removal and copy.
        val fees = observedTrip.fees?.filter { it.id != "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }
            ?.toMutableList() ?: mutableListOf()
        val newTrip = observedTrip.copy(
            fees = fees,
            dirty = true
        )
        val cost = CostUtils.getCost(newTrip, isMinimumFareEnabled)
        mutateTip(context, (cost.totalCost * 0.1).toFloat())
    }

    /**
     * Same flow as the ten percent handler with a factor of 0.15; a 40.00 base gives a 6.00 tip.
     */
    fun onFifteenPercentTipClicked(context: android.content.Context) {
        _isTenPercentTipSelected.value = false
        _isFifteenPercentTipSelected.value = true
        _isTwentyPercentTipSelected.value = false
        val observedTrip = trip

        val fees = observedTrip.fees?.filter { it.id != "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }
            ?.toMutableList() ?: mutableListOf()
        val newTrip = observedTrip.copy(
            fees = fees,
            dirty = true
        )
        val cost = CostUtils.getCost(newTrip, isMinimumFareEnabled)
        mutateTip(context, (cost.totalCost * 0.15).toFloat())
    }

    /**
     * Same flow with a factor of 0.2; a 40.00 base gives an 8.00 tip.
     */
    fun onTwentyPercentTipClicked(context: android.content.Context) {
        _isTenPercentTipSelected.value = false
        _isFifteenPercentTipSelected.value = false
        _isTwentyPercentTipSelected.value = true
        val observedTrip = trip

        val fees = observedTrip.fees?.filter { it.id != "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }
            ?.toMutableList() ?: mutableListOf()
        val newTrip = observedTrip.copy(
            fees = fees,
            dirty = true
        )
        val cost = CostUtils.getCost(newTrip, isMinimumFareEnabled)
        mutateTip(context, (cost.totalCost * 0.2).toFloat())
    }

    /**
     * Replaces any existing tip fee with one of tipAmount, or only removes it when tipAmount is
     * zero or negative, then updates the displayed amounts immediately and writes the trip in the
     * background.
     */
    fun mutateTip(context: android.content.Context, tipAmount: Float) {
        val observedTrip = trip
        val newFees =
            observedTrip.fees?.filter { it.id != "11ca0a50-47bb-4c01-bf12-c6802e6f46ef" }?.toMutableList()
                ?: mutableListOf()
        // receipt_info is cleared so updateCostAmounts shows the local total, since the stored
        // receipt no longer matches the fees; dirty marks the trip for the next upload.
        val newTrip = observedTrip.copy(
            fees = newFees,
            receipt_info = null,
            dirty = true
        )
        // newFees is the same list object newTrip holds, because data class copy does not copy the
        // list, so adding the tip here still puts it in newTrip's fees.
        if (tipAmount > 0f) {
            val tipFee =
                Fee(context.getString(R.string.tip), tipAmount, false, "11ca0a50-47bb-4c01-bf12-c6802e6f46ef")
            newFees.add(tipFee)
        }
        val cost = CostUtils.getCost(newTrip, isMinimumFareEnabled)
        // trip is replaced before updateCostAmounts because that method reads trip for the tip fee
        // and receipt info.
        trip = newTrip
        updateCostAmounts(cost, context)
        // The write runs on a new IO scope, independent of viewModelScope.
        CoroutineScope(Dispatchers.IO).launch {
            SendReceiptViewModelMutateTip(newTrip).run()
        }
    }

    /**
     * Clears all three selections and removes the tip by passing zero to mutateTip.
     */
    fun onClearTipClicked() {
        _isTenPercentTipSelected.value = false
        _isFifteenPercentTipSelected.value = false
        _isTwentyPercentTipSelected.value = false
        mutateTip(getApplication<Application>(), 0f)
    }

    fun onCloseScreenClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.CloseFlow)
        }
    }

    /**
     * Back closes the whole flow when it was opened to return to the tabs; otherwise it pops one
     * screen.
     */
    fun onBackPressed() {
        viewModelScope.launch {
            if (shouldNavigateToTabsAfterClose) {
                _viewEffects.send(ViewEffects.CloseFlow)
            } else {
                _viewEffects.send(ViewEffects.GoBack)
            }
        }
    }

    /**
     * Same gating as Square: Meter Pro launches directly, available tokens open the PayPal Here
     * token dialog, otherwise the upgrade screen is shown.
     */
    fun onPayPaylHereClicked() {
        viewModelScope.launch {
            if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                launchPayPalHere()
            } else {
                if (shouldShowTokenDialog()) {
                    _showPayPalHereTokenDialog.value = true
                } else {
                    _viewEffects.send(
                        ViewEffects.LaunchUpgradeMeterProScreen
                    )
                }
            }
        }
    }

    /**
     * The cost is taken from the current trip before the coroutine starts, so later tip changes do
     * not alter the amount passed on.
     */
    private fun launchPayPalHere(decrementMeterProToken: Boolean = false) {
        val cost = CostUtils.getCost(trip, isMinimumFareEnabled)
        viewModelScope.launch {
            SendReceiptViewModelLaunchPayPalHere(decrementMeterProToken, this@SendReceiptViewModel, cost).run()
        }
    }

    fun onSquareClicked() {
        viewModelScope.launch {
            if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                launchSquare()
            } else {
                if (shouldShowTokenDialog()) {
                    _showSquareTokenDialog.value = true
                } else {
                    _viewEffects.send(
                        ViewEffects.LaunchUpgradeMeterProScreen
                    )
                }
            }
        }
    }

    /**
     * True only when the remote flag is on and the first stored preferences hold a token count
     * above zero; a null count counts as no tokens.
     */
    private suspend fun shouldShowTokenDialog(): Boolean {
        if (!meterProTokenFeature) return false
        val tokenCount = dataStoreRepository.userPreferencesFlow.first().rewardedProCount
        return tokenCount != null && tokenCount > 0
    }

    private fun launchSquare(decrementMeterProToken: Boolean = false) {
        val cost = CostUtils.getCost(trip, isMinimumFareEnabled)
        viewModelScope.launch {
            SendReceiptViewModelLaunchSquare(decrementMeterProToken, this@SendReceiptViewModel, cost).run()
        }
    }

    /**
     * Signed-out users get a sign-in prompt and nothing is rendered; signed-in users turn on the
     * render flag and the click is logged.
     */
    fun showReceipt() {
        val isLoggedIn = supabaseRepository.isLoggedIn()
        if (!isLoggedIn) {
            FirebaseAnalytics.getInstance(getApplication<Application>())
                .logEvent("show_receipt_not_logged_in", null)
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.SignInScreen(R.string.sign_in_to_show_receipt))
            }
            return
        }
        viewModelScope.launch {
            _receiptRenderRequested.value = true
        }
        FirebaseAnalytics.getInstance(getApplication<Application>()).logEvent("show_receipt_clicked", null)
    }

    /**
     * Each branch is logged to analytics. Without Meter Pro the upgrade screen opens; with it the
     * Venmo username is checked first, and only then is a QR code built from the username and the
     * current total.
     */
    fun onVenmoQRCodePaymentClicked() {
        FirebaseAnalytics.getInstance(getApplication<Application>())
            .logEvent("venmo_qr_code_payment_clicked", null)
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            FirebaseAnalytics.getInstance(getApplication<Application>())
                .logEvent("venmo_qr_code_payment_not_meter_pro", null)
            onMeterProNotEnabled()
        } else {
            viewModelScope.launch {
                val isSet = isVenmoUserNameSet.first()
                if (!isSet) {
                    FirebaseAnalytics.getInstance(getApplication<Application>())
                        .logEvent("venmo_qr_code_payment_no_username", null)
                    _viewEffects.send(
                        ViewEffects.ShowToast(
                            getApplication<Application>().getString(R.string.please_set_venmo_username)
                        )
                    )
                } else {
                    FirebaseAnalytics.getInstance(getApplication<Application>())
                        .logEvent("venmo_qr_code_payment_success", null)
                    val cost = CostUtils.getCost(trip, isMinimumFareEnabled)
                    val profile = profileRepository.user.first()
                    val venmoName = profile?.venmo_username
                    cost.totalCost
                    getApplication<Application>().getString(R.string.venmo_payment_note)
                    _showVenmoQrCode.value = QrCodeParams(venmoName!!, cost.totalCost.toDouble())
                }
            }
        }
    }

    /**
     * Requests an upload on the next trip emission. When there is no charges-enabled first Stripe
     * account, or the rider console flag is on, the request is skipped if the trip is not loaded
     * yet or already has a server receipt; with a charges-enabled first account and the flag off
     * it is always set.
     */
    fun maybeRefreshCost() {
        val profile = profile.value
        val stripeAccount = profile?.stripe_account
        if ((stripeAccount.isNullOrEmpty() || !stripeAccount[0].charges_enabled) || FirebaseRemoteConfig
                .getInstance()
                .getBoolean("meter_rider_console_enabled")
        ) {
            if (!::trip.isInitialized) {
                return
            }
            if (trip.receipt_info != null) {
                return
            }
        }
        shouldRefreshTrip = true
    }

    /**
     * Signed-out users are prompted to sign in; signed-in users get a toast and then the profile
     * screen, in that order because each send waits for the collector.
     */
    fun onReceivePaymentClicked() {
        viewModelScope.launch {
            val isLoggedIn = supabaseRepository.isLoggedIn()
            if (!isLoggedIn) {
                _viewEffects.send(ViewEffects.SignInScreen(R.string.sign_in_to_receive_payments))
            } else {
                _viewEffects.send(
                    ViewEffects.ShowToast(
                        getApplication<Application>()
                            .getString(R.string.link_stripe_account_in_profile_to_receive_payments)
                    )
                )

                _viewEffects.send(ViewEffects.NavigateToProfileScreen)
            }
        }
    }

    /**
     * Passes the trip's client id and fare; checkNotNull throws inside the coroutine when the trip
     * has no fare info.
     */
    fun onAddFeeClicked() {
        viewModelScope.launch {
            _viewEffects.send(
                ViewEffects.NavigateToAddFeeScreen(trip.client_id, checkNotNull(trip.fareInfo))
            )
        }
    }

    fun showAdsDialog() {
        _showAdsDialogFlow.value = true
    }

    /**
     * Closing the dialog is what requests the ad, so the ad shows after the dialog is dismissed.
     */
    fun dismissAdsDialog() {
        _showAdsDialogFlow.value = false
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowAd)
        }
    }

    fun onSubscribeClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToUpgradeToProScreen)
        }
    }

    /**
     * Ignores modelClass and always builds SendReceiptViewModel, taking shared repository
     * instances from the application and a fresh SendReceiptRepository over the API service; only
     * the trip's client_id is passed on.
     */
    class Factory(
        private val trip: Trip,
        private val shouldNavigateToTabsAfterClose: Boolean,
        private val application: Application
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SendReceiptViewModel(
                trip.client_id,
                shouldNavigateToTabsAfterClose,
                SendReceiptRepository(ApiService.getInstance()),
                CurrencyRepository.getInstance(application),
                DataStoreRepository.getInstance(application),
                ProfileRepository.getInstance(application),
                FeeLineItemRepository.getInstance(application),
                AdsRepository.getInstance(application),
                application,
                SupabaseRealtimeRepository.getInstance()
            ) as T
        }
    }
}
