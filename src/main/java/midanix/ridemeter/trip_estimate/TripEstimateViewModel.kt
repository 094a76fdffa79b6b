/*
 * Backs the trip estimate screen for one completed trip: it formats the trip's fare, time,
 * distance and cost figures, saves the trip, and turns taps into one-shot view effects. The trip
 * and its fare live in completedTrip and currentFare. A SQLite trip flow replaces both whenever
 * the stored trip changes, and the string lambdas re-read them on every call, so a RebindUi effect
 * makes the UI show fresh numbers. Saving inserts the trip locally and uploads it only when the
 * user is logged in. Bottom-sheet height tracking needs setPeekHeight before the slide callbacks,
 * or the peek counts as 0.
 */
package midanix.ridemeter.trip_estimate

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.maps.android.PolyUtil
import java.util.Currency
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.decodeFromString
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.Trip
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.riding.RidingRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.sql.JsonTypeConverters
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.utils.SharedPreferencesUtils
import midanix.ridemeter.common.util.Utils

class TripEstimateViewModel(
    application: Application,
    private val ridingRepository: RidingRepository,
    private val dataStoreRepository: DataStoreRepository,
    completedTrip: Trip,
    val route: ApiService.RouteData?,
    currency: Currency,
    private val supabaseRepository: SupabaseRealtimeRepository,
    val destination: ApiService.Place? = null,
) : AndroidViewModel(application) {

    /**
     * Starts as the constructor's trip and is replaced by each non-null emission of tripsFlow. The
     * initializers below refer to the constructor parameter of the same name, so tripsFlow,
     * locationList and the first currentFare come from the initial trip.
     */
    var completedTrip: Trip = completedTrip
    private var peekHeight = 0
    /**
     * A default Channel is a rendezvous, so each send suspends until a collector takes the effect.
     * receiveAsFlow hands each effect to exactly one collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    private val tripsFlow = SqliteUtils.getInstance().getTripFlow(completedTrip.client_id)
    /**
     * Decoded once from the initial trip and not refreshed when completedTrip changes. The !!
     * throws if the trip has no encoded polyline.
     */
    val locationList: List<LatLng> = checkNotNull(PolyUtil.decode(completedTrip.encoded_polyline_locations!!))
    private val _hasSavedTrip = MutableStateFlow(false)
    val hasSavedTrip: StateFlow<Boolean> = _hasSavedTrip.asStateFlow()

    private var currentFare: Fare = checkNotNull(completedTrip.fareInfo)
    /**
     * These are lambdas rather than values so that each call formats the current currentFare, not
     * the fare at construction.
     */
    val minuteRateString = { Utils.formatCurrency(currentFare.minuteRate, currency) }
    val distanceRateString = { Utils.formatCurrency(currentFare.distanceRate, currency) }
    /**
     * Re-read from currentFare on every access, so it follows the fare after a trip update.
     */
    val distanceUnit get() = if (currentFare.metric) R.string.metric_unit else R.string.emperial_unit
    /**
     * Stays false until the preferences flow first emits, so costs computed before then leave out
     * the minimum fare.
     */
    var isMinimumFareEnabled = false

    init {
        // A null minimumFareKey counts as disabled.
        DataStoreRepository.getInstance(application).userPreferencesFlow.onEach {
            isMinimumFareEnabled = it.minimumFareKey ?: false
        }.launchIn(viewModelScope)

        // A null emission leaves the previous trip in place. Each update suspends on send until
        // the UI collects RebindUi.
        tripsFlow.onEach { newTrip ->
            if (newTrip != null) {
                this.completedTrip = newTrip
                currentFare = checkNotNull(newTrip.fareInfo)
                _viewEffects.send(ViewEffects.RebindUi)
            }
        }.launchIn(viewModelScope)
    }

    val baseFare = { Utils.formatCurrency(currentFare.base, currency) }
    /**
     * Each fee is converted from its own currency and unit amount, then all are summed and
     * safeRideFee is added. For example, fees of 1.50 and 0.25 plus a safe-ride fee of 1.00 format
     * as 2.75, and a null fee list counts as 0.0.
     */
    val feesString = {
        val feeCost = currentFare.fees?.map {
            CurrencyAmountUntilUtil.convertToDouble(it.currency, it.unitAmount)
        }?.sum() ?: 0.0
        Utils.formatCurrency(feeCost + currentFare.safeRideFee, currency)
    }
    /**
     * The checkNotNull result is discarded; it only makes the lambda throw when the trip has no
     * fare. The metric flag comes from currentFare.
     */
    val distanceString = {
        checkNotNull(completedTrip.fareInfo)
        Utils.format1Decimals(
            CostUtils.metersToMilesOrKiloMeters(completedTrip.meters, currentFare.metric)
        )
    }
    val timeCostString = {
        val costTime = CostUtils.getTimeCost(checkNotNull(completedTrip.fareInfo), completedTrip.startDate, completedTrip.endDate)
        Utils.formatCurrency(costTime, currency)
    }

    val distanceCostString = {
        val costDistance = CostUtils.getDistanceCost(checkNotNull(completedTrip.fareInfo), completedTrip.meters)
        Utils.formatCurrency(costDistance, currency)
    }
    /**
     * Each of totalCostString, taxCostString and waitTimeCost calls getCost separately, so each
     * call recomputes the whole breakdown with the current minimum-fare setting.
     */
    val totalCostString = {
        val totalCost = CostUtils.getCost(completedTrip, isMinimumFareEnabled).totalCost
        Utils.formatCurrency(totalCost, currency)
    }

    val taxCostString = {
        val taxCost = CostUtils.getCost(completedTrip, isMinimumFareEnabled).taxCost
        Utils.formatCurrency(taxCost, currency)
    }
    val tollCostString =
        {
            // The toll is stored as the fee with this fixed id.
            val tollValue = completedTrip.fees?.firstOrNull { it.id == "5c3a0dfa-2bb2-4424-a27e-9280da3d644c" }?.price?.toDouble()
            Utils.formatCurrency(tollValue ?: 0.0, application)
        }

    /**
     * The duration is the number of seconds between the trip's start and end dates.
     */
    val timeString = {
        Utils.formatSeconds(CostUtils.getSeconds(completedTrip.startDate, completedTrip.endDate))
    }
    val waitTimeCost = {
        Utils.formatCurrency(CostUtils.getCost(completedTrip, isMinimumFareEnabled).waitCost, currency)
    }
    val statusString = R.string.trip_estimate

    fun saveTrip() {
        // Runs on IO with the API exception handler. An exception before the last line leaves
        // hasSavedTrip false.
        viewModelScope.launch(Dispatchers.IO + ApiService.getCoroutineExceptionHandler()) {
            val trip = completedTrip
            SqliteUtils.getInstance().insertTrip(trip)
            // The trip is read back by client_id so the upload sends the stored row, not the
            // in-memory object.
            val clientTrip = SqliteUtils.getInstance().getTrip(trip.client_id)
            // When logged out, the trip counts as saved once it is stored locally.
            if (!supabaseRepository.isLoggedIn()) {
                _hasSavedTrip.value = true
                return@launch
            }
            val body = ApiService.UploadTripRequest(clientTrip)
            val uploadResponse = ApiService.getInstance().uploadTrip(body)
            if (uploadResponse.isSuccessful) {
                // On success, the server's copy of the trip replaces the local row and the history
                // flag is set. A failed response still marks the trip saved.
                SqliteUtils.getInstance().insertTrip(checkNotNull(uploadResponse.body()).trip)
                SharedPreferencesUtils.updateHistory(getApplication(), true)
            }
            _hasSavedTrip.value = true
        }
    }

    /**
     * A cold flow: the surge multiplier is re-read from preferences for each collector.
     */
    val surge = dataStoreRepository.userPreferencesFlow.map { it.surgeGlobalMultiplier }

    /**
     * Logs the analytics event first, then spends one rewarded pro token.
     */
    fun consumeMeterProToken() {
        viewModelScope.launch {
            FirebaseAnalytics.getInstance(getApplication<Application>()).logEvent("consumed_token_trip_estimate", null)
            dataStoreRepository.consumeRewardedProToken()
        }
    }

    /**
     * Upgrade, declining a token and opening the pro screen all lead to the same
     * manage-subscription effect.
     */
    fun onUpgradeTapped() = launchManageSubscriptionScreen()
    private fun launchManageSubscriptionScreen() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowManageSubscriptionScreen)
        }
    }
    fun onDontUseMeterProTokenTapped() = launchManageSubscriptionScreen()
    fun onShowProScreen() = launchManageSubscriptionScreen()

    /**
     * application and currency may be null; create() fills them in from the creation extras and
     * CurrencyRepository.
     */
    class Factory(
        private val application: Application?,
        private val currency: Currency?,
        private val completedTrip: Trip,
        private val route: ApiService.RouteData?,
        private val destination: ApiService.Place? = null,
    ) : ViewModelProvider.Factory {
        // The Compose screen's form: the trip comes as JSON, the Application from the creation
        // extras and the currency from CurrencyRepository, as in TripEstimateFragment.
        constructor(encodedEstimatedTrip: String, route: ApiService.RouteData?, destination: ApiService.Place) :
            this(null, null, JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<Trip>(encodedEstimatedTrip), route, destination)

        // Prefers the Application passed to the factory and otherwise takes it from the extras. If
        // neither is present, checkNotNull throws.
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            create(application ?: checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]))

        // Without extras, the factory must have been given an Application.
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create(checkNotNull(application))

        // The currency fallback reads CurrencyRepository's current value once, so later currency
        // changes don't reach this ViewModel.
        @Suppress("UNCHECKED_CAST")
        private fun <T : ViewModel> create(application: Application): T = TripEstimateViewModel(
            application,
            RidingRepository.getInstance(),
            DataStoreRepository.getInstance(application),
            completedTrip,
            route,
            currency ?: CurrencyRepository.getInstance(application).currency.value,
            SupabaseRealtimeRepository.getInstance(),
            destination
        ) as T
    }

    /**
     * Not sealed: TripEstimateFragment handles the effects of the calls it makes and
     * TripEstimateScreen those of its own, so neither lists the other's.
     */
    abstract class ViewEffects {
        data object ShowRewardedProTokenDialog : ViewEffects()

        data object SetUpBottomSheet : ViewEffects()

        data object ShowManageSubscriptionScreen : ViewEffects()
        /**
         * Carries the trip's client_id and the fare as it is when the effect is sent.
         */
        class ShowSettingsScreen(val tripId: String, val currentFare: Fare) : ViewEffects()

        data object ShowRewardedAdDialog : ViewEffects()

        data object RebindUi : ViewEffects()

        data object ShowTollInfoDialog : ViewEffects()

        class ShowAddFeesToFareScreen(val tripId: String, val currentFare: Fare) : ViewEffects()

        class ShowTripOptions(val tripId: String) : ViewEffects()

        class StartGuidanceWithNavApp(val option: NavigationApp) : ViewEffects()

        class ShowToast(val toastResId: Int) : ViewEffects()
    }

    /**
     * The height of the bottom sheet visible above the bottom of the screen, in the same units the
     * sheet callbacks report.
     */
    private val _currentExposedBottomSheetHeight = MutableStateFlow(0)
    val currentExposedBottomSheetHeight: StateFlow<Int> = _currentExposedBottomSheetHeight.asStateFlow()

    fun setPeekHeight(peekHeight: Int) {
        this.peekHeight = peekHeight
    }

    fun onBottomSheetVisibleHeightChange(currentVisibleHeight: Int, slideOffset: Float) {
        // Interpolates between the peek and the full height. With peek 200, visible 800 and offset
        // 0.5, the result is 200 + 600 × 0.5 = 500; offset 0 gives the peek and offset 1 gives
        // 800.
        _currentExposedBottomSheetHeight.value = peekHeight + ((currentVisibleHeight - peekHeight) * slideOffset).toInt()
    }

    fun onViewTreeReady() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.SetUpBottomSheet)
        }
    }

    fun onSaveTripTapped() {
        // Pro users save at once. Others are shown either the token dialog or the rewarded-ad
        // dialog.
        if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            saveTrip()
        } else {
            viewModelScope.launch {
                // Only the first preferences emission is read, and a null count is treated as 0.
                val rewardedProCount = dataStoreRepository.userPreferencesFlow.first().rewardedProCount ?: 0
                val shouldShowMeterProToken =
                    FirebaseRemoteConfig.getInstance().getBoolean("meter_pro_tokens") && rewardedProCount > 0
                _viewEffects.send(
                    if (shouldShowMeterProToken) {
                        ViewEffects.ShowRewardedProTokenDialog
                    } else {
                        ViewEffects.ShowRewardedAdDialog
                    }
                )
            }
        }
    }

    /**
     * TripEstimateScreen shows its toll dialog while this is true; TripEstimateFragment shows its
     * own on the effect.
     */
    var isShowingTollInfoDialog by mutableStateOf(false)
    /**
     * The setter is private, so only showNavigationDialog, dismissEndRideDialog and
     * onNavigationOptionConfirmed change this flag.
     */
    var isShowingNavigationDialog by mutableStateOf(false)
        private set

    fun onTollInfoClicked() {
        // This class only sets the flag; the setter is public, so the screen is the one that
        // clears it.
        isShowingTollInfoDialog = true
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowTollInfoDialog)
        }
    }

    fun onSettingsTapped() {
        viewModelScope.launch {
            // The fare is captured at tap time. A trip update after this leaves the sent effect
            // unchanged.
            _viewEffects.send(ViewEffects.ShowSettingsScreen(completedTrip.client_id, currentFare))
        }
    }

    // Fees can only be added to a saved trip, as in TripEstimateFragment.
    fun onAddFeesToFareClicked() {
        viewModelScope.launch {
            _viewEffects.send(
                if (hasSavedTrip.value) {
                    ViewEffects.ShowAddFeesToFareScreen(completedTrip.client_id, currentFare)
                } else {
                    ViewEffects.ShowToast(R.string.save_trip_to_add_fees)
                }
            )
        }
    }

    fun onShowTripOptions() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowTripOptions(completedTrip.client_id))
        }
    }

    fun showNavigationDialog() {
        isShowingNavigationDialog = true
    }

    /**
     * Clears the navigation dialog flag without sending any effect.
     */
    fun dismissEndRideDialog() {
        isShowingNavigationDialog = false
    }

    fun onNavigationOptionConfirmed(option: NavigationApp) {
        // The dialog flag is cleared before the effect is sent, so the dialog closes even while
        // send waits for a collector.
        isShowingNavigationDialog = false
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.StartGuidanceWithNavApp(option))
        }
    }
}
