/*
 * Holds the state of the ride-metering screen. It exposes the repository's ride service, location
 * list and fee items, turns meter updates and the selected fare into display flows, and keeps the
 * Compose dialog and map-mode flags. User actions arrive as method calls and leave either as
 * repository calls (destination, tolls, stopping, guidance) or as one-shot effects on two
 * channels, viewEffects and navigationViewEffects, which the screen collects. A destination goes
 * through updateDestination and, with Meter Pro, a route request whose toll estimate returns as a
 * ShowTollValueDialog effect; sendRouteTollInfoToService then forwards that route to the service.
 * The dispatch comes from the factory or later through setDispatch, and the audio and guidance
 * effects read it when they run.
 */
package midanix.ridemeter.riding

import android.app.Application
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Currency

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.Surge
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.preferences.NavigationApp
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.common.util.Utils

/**
 * The currency is fixed when the view model is built. With the secondary constructor it is the
 * currency repository's value at that moment, so formatted amounts do not follow a later change.
 */
class RidingViewModel ( 
    application: Application,
    private val ridingRepository: RidingRepository,
    private val dataStore: DataStoreRepository,
    private val dispatchRepository: DispatchRepository,
    internal var dispatch: Dispatch?,
    internal val currency: Currency

): AndroidViewModel(application) {

    /** For viewModel() in the Compose riding screen, which hands the dispatch in through setDispatch. */
    constructor(application: Application) : this(
        application,
        RidingRepository.getInstance(),
        DataStoreRepository.getInstance(application),
        DispatchRepository.getInstance(application),
        null,
        CurrencyRepository.getInstance(application).currency.value
    )

    /**
     * Collapsed height of the bottom sheet, which onBottomSheetVisibleHeightChange scales from.
     * While it stays 0, the exposed height is simply height times slideOffset.
     */
    private var peekHeight: Int = 0

    private val _navigationOption = MutableStateFlow<NavigationApp?>(null)
    private val navigationOption = _navigationOption.asStateFlow()
    /**
     * Read on every access, so it follows a dispatch replaced through setDispatch.
     */
    val dispatchAddress: String? get() = dispatch?.dispatch_destination?.address
    private var isMinimumFareEnabled: Boolean = false
    
    /**
     * Rendezvous channel: each send suspends until a collector takes it, and receiveAsFlow gives
     * each effect to one collector, so a consumed effect is not replayed when the screen collects
     * again.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()


    private val updateScreenEvent = ridingRepository.updateMeterViewEvent.filterNotNull()
    val rideService = ridingRepository.rideService
    val locationList = ridingRepository.locationList
    val showCompletedTrip = ridingRepository.showCompletedTrip
    private val _route = MutableStateFlow<ApiService.RouteData?>(null)
    val route = _route.asStateFlow()

    private val _destinationPlace = MutableStateFlow<Place?>(null)
    val destinationPlace = _destinationPlace.asStateFlow()

    /**
     * The service flow is passed in with null values dropped.
     */
    private val currentFare = SelectedFareFlow(rideService.filterNotNull())
    val minuteRateString = RidingViewModelSpecialMap2(currentFare, this)
    val distanceRateString = RidingViewModelSpecialMap3(currentFare, this)
    /**
     * Looked up once, at construction, with the dispatch id known then; a later setDispatch does
     * not change this flow.
     */
    private val currentDispatch = dispatchRepository.getItemById(dispatch?.id ?: "")
    val distanceUnit = RidingViewModelSpecialMap4(currentFare)
    val baseFare = RidingViewModelSpecialMap5(currentFare, this)
    val distanceString = RidingViewModelSpecialMap6(updateScreenEvent)
    val timeCostString = RidingViewModelSpecialMap7(updateScreenEvent)
    val distanceCostString = RidingViewModelSpecialMap8(updateScreenEvent)
    val totalCostString = TotalCostFlow(updateScreenEvent)
    private val getAllItems = ridingRepository.feeLineItems

    /**
     * combine waits for a first value from both the fare and the fee list, then recomputes when
     * either changes. A null fee list counts as empty, leaving only safeRideFee; for example, fees
     * converting to 2.0 and 1.5 plus a safeRideFee of 0.5 format as 4.0 in the view model's
     * currency.
     */
    val feesString = currentFare.combine(ridingRepository.feeLineItems ) { fare: Fare, feeLineItems: List<FeeLineItem>? ->
        var total = 0.0
        val feeList = feeLineItems ?: listOf()

            for (item in feeList) {
                // Each item is converted to a double from its own currency field and unit amount
                // before it is added.
                val convertedFee = CurrencyAmountUntilUtil.convertToDouble(item.currency, item.unitAmount)
                total+= convertedFee
            }
            total += fare.safeRideFee
            Utils.formatCurrency(total, currency)
    }
    val taxCostString = TaxCostFlow(updateScreenEvent)
    val tollCostString = TollCostFlow(updateScreenEvent)
    val timeString = TimeFlow(updateScreenEvent)

    val surge= SurgeMultiplierFlow(dataStore.userPreferencesFlow)

    /**
     * Exposed height of the bottom sheet, in the same units as the values passed to
     * onBottomSheetVisibleHeightChange.
     */
    private val _currentExposedBottomSheetHeight = MutableStateFlow( 0)
    val currentExposedBottomSheetHeight: StateFlow< Int> = _currentExposedBottomSheetHeight.asStateFlow()

    fun setPeekHeight(peekHeight: Int) {
        this.peekHeight = peekHeight
    }

    fun setMinimumFareEnabled(isMinimumFareEnabled: Boolean) {
        this.isMinimumFareEnabled = isMinimumFareEnabled
    }

    fun updateDestination(destinationLocation: LatLng) {
        ridingRepository.updateDestination(destinationLocation)
    }

    fun onBottomSheetVisibleHeightChange(height: Int,
                                         slideOffset: Float
    ) {
        // Linear interpolation between the peek and full heights. With a peek of 200, height 800
        // and slideOffset 0.5, delta is 600 and the result is 200 + 300 = 500. An offset of 0
        // gives the peek, 1 gives the full height, and toInt drops the fraction.
        val deltaHeight = height - peekHeight
        val currentScaled = peekHeight + (deltaHeight * slideOffset).toInt()
        _currentExposedBottomSheetHeight.value = currentScaled
    }

    fun onViewTreeReady() {
        // Launched so the caller does not wait for the screen to collect the bottom-sheet setup
        // effect.
        viewModelScope.launch { 
            _viewEffects.send(ViewEffects.SetUpBottomSheet)
        }
    }

    fun stopService() {
        // The stop-navigating effect is sent from a coroutine, so ridingRepository.stopService
        // below is not held back waiting for a collector.
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.StopNavigating)
        }
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("stop_ride_through_dialog", null)
        ridingRepository.stopService()
    }

    fun calculateRoute(id: String, lastLocation: LatLng) {
        // Exceptions thrown inside go to ApiService.coroutineExceptionHandler, not to the caller.
        // An unsuccessful response leaves the previous route in place.
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            val response = ridingRepository.calculateRoute(id, lastLocation)
            if (response.isSuccessful) {                
                // Only the first returned route is kept; a null body or routes list sets the route
                // to null, and the toll step then yields nothing.
                _route.value = response.body()?.routes?.get(0)
                // Sums each estimated price as whole units plus nanos over one billion: units 3
                // with nanos 250_000_000 give 3.25, and missing nanos count as 0. Missing toll
                // info gives null and no dialog, while an empty price list folds to 0.0 and still
                // shows one.
                val tollFee: Double? = _route.value?.travelAdvisory?.tollInfo?.estimatedPrice?.fold(0.0) {
                    total, it ->
                    total + (it.units.toInt() + (it.nanos ?: 0L) / 1_000_000_000f)
                }
                if (tollFee != null) {
                    val formattedToll = Utils.formatCurrency(tollFee, currency)
                    _viewEffects.send(ViewEffects.ShowTollValueDialog(formattedToll))
                }

            }
        }
    }

    /**
     * Hands the current route to the service and closes the toll value dialog. The route may be
     * null if none was calculated or it was cleared.
     */
    fun sendRouteTollInfoToService() {
        ridingRepository.sendTollInfoToService(_route.value)
        tollValueDialog.value = false
    }

    fun onTollInfoClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowTollInfoDialog)
        }

    }

    fun setDestinationPlace(place: Place) {
        _destinationPlace.value = place
    }

    /**
     * One-shot commands for the screen, sent over _viewEffects. Subclasses declared at the end of
     * this file belong to the same sealed hierarchy, so an exhaustive when over it must handle
     * them too.
     */
    sealed class ViewEffects {
        class SetUpAudio(val userPrefs: UserPreferences,
                         val destinationLocation: DispatchLocation?):
            ViewEffects() 
        class StartGuidanceWithNavApp(private val userPrefs: UserPreferences,
                                      val option: NavigationApp,
                                      val dispatchDestination: DispatchLocation): ViewEffects()
        data object StopNavigating : ViewEffects()
        object SetUpBottomSheet : ViewEffects()
        class SurgeEstimateEvent protected constructor() : ViewEffects() {
            var surgeList: List<Surge>? = null
                private set
        }
        class ShowTollValueDialog(val formattedToll: String): ViewEffects()
        data object ShowTollInfoDialog : ViewEffects()
        data object LaunchPlacesAutocomplete : ViewEffects()
    }

    /**
     * Acts as a toggle. With a place shown, it clears only the place and leaves any route, unlike
     * clearDestinationPlace; otherwise it asks the screen to open the place search.
     */
    fun onFloatingActionDestinationClicked() {
        if (_destinationPlace.value != null) {
            _destinationPlace.value = null
        } else {
            // send view effect to launch
            viewModelScope.launch {
                // Both sends run in one coroutine, so the setup request reaches the collector
                // before the launch request.
                _viewEffects.send(PlacesAutocompleteRequested)
                _viewEffects.send(ViewEffects.LaunchPlacesAutocomplete)
            }
        }

    }
    
    fun onGuidanceUsed() {
        ridingRepository.onGuidanceUsed()
    }

    fun onNavigationReady() {
        // read dispatch destination and user preferences for the audio set-up
        viewModelScope.launch {
            // first() takes the current preferences snapshot. The destination is whatever dispatch
            // is set when the coroutine runs, and it may be null.
            val preferences =
                dataStore.userPreferencesFlow.first()
            val destination = dispatch?.dispatch_destination
            _viewEffects.send(ViewEffects.SetUpAudio(preferences, destination))
            
            
        }
    }
    /**
     * Requires a dispatch with a destination; otherwise checkNotNull throws inside the coroutine
     * and no effect is sent.
     */
    fun onNavigationOptionClicked(option: NavigationApp) {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.StartGuidanceWithNavApp(
                dataStore.userPreferencesFlow.first(),
                option,
                checkNotNull(dispatch?.dispatch_destination)
            ))
        }
    }


    // State of the Compose riding screen (RidingScreen, ContainerViews): its map mode, dialogs and
    // the in-app navigation it drives.
    var isShowingNavigationMap by mutableStateOf(false)
        private set
    /**
     * The toll dialogs are backed by plain state objects with read-only getters, so
     * sendRouteTollInfoToService can close the value dialog directly, while the screen changes
     * them through the setters below.
     */
    private val tollInfoDialog = mutableStateOf(false)
    val isShowingTollInfoDialog: Boolean get() = tollInfoDialog.value
    private val tollValueDialog = mutableStateOf(false)
    val isShowingTollValueDialog: Boolean get() = tollValueDialog.value
    var pauseOrEndRideDialog by mutableStateOf(false)
        private set
    var isEndRideDialogShowing by mutableStateOf(false)
        private set
    var isShowingNavigationDialog by mutableStateOf(false)
        private set
    /**
     * Set by showNavigationDialog and read by onNavigationAppConfirmed. Nothing clears it, so a
     * later confirmation reuses the last destination.
     */
    private var selectedNavigationDestination: NavigationDestination? = null

    /**
     * A separate rendezvous channel for the navigation map, with the same one-collector delivery
     * as _viewEffects.
     */
    private val _navigationViewEffects = Channel<NavigationViewEffects>()
    val navigationViewEffects = _navigationViewEffects.receiveAsFlow()

    sealed class NavigationViewEffects {
        data object StopNavigating : NavigationViewEffects()
        class StartInAppNavigation(val placeId: String) : NavigationViewEffects()
    }

    /**
     * Only the reference changes. currentDispatch keeps the lookup made at construction, while
     * dispatchAddress and the audio and guidance effects read the new dispatch.
     */
    fun setDispatch(dispatch: Dispatch?) {
        this.dispatch = dispatch
    }

    fun setShowingTollInfoDialog(isShowing: Boolean) {
        tollInfoDialog.value = isShowing
    }

    fun setShowingTollValueDialog(isShowing: Boolean) {
        tollValueDialog.value = isShowing
    }

    /**
     * Shows the place on the map and hands it to the service, as the fragment's search result
     * does; the route (and so its tolls) is asked for only with Meter Pro, from the last recorded
     * location.
     */
    fun onDestinationPlaceSelected(place: Place, context: Context) {
        // The place is shown and sent to the service before any check, so it appears even without
        // Meter Pro or a known location.
        setDestinationPlace(place)
        place.location?.let { updateDestination(it) }
        // The route starts from the newest recorded location; an empty list gives null and the
        // retry message.
        val lastLocation = locationList.value.lastOrNull()
        val placeId = place.id
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            Toast.makeText(context, R.string.please_subscribe_to_meter, Toast.LENGTH_LONG).show()
        } else if (lastLocation == null || placeId == null) {
            Toast.makeText(context, R.string.please_try_estimate_later, Toast.LENGTH_SHORT).show()
        } else {
            calculateRoute(placeId, lastLocation)
        }
    }

    fun clearDestinationPlace() {
        // Resets the whole destination state (place, route and map mode) and tells the navigation
        // view to stop.
        _destinationPlace.value = null
        _route.value = null
        isShowingNavigationMap = false
        viewModelScope.launch {
            _navigationViewEffects.send(NavigationViewEffects.StopNavigating)
        }
    }

    fun showNavigationDialog(destination: NavigationDestination) {
        selectedNavigationDestination = destination
        isShowingNavigationDialog = true
    }

    fun dismissNavigationDialog() {
        isShowingNavigationDialog = false
    }

    /**
     * In-app guidance switches the screen to the navigation map and routes to the chosen place.
     * Returns the destination when another app is to guide.
     */
    fun onNavigationAppConfirmed(isInApp: Boolean): NavigationDestination? {
        // The dialog closes whatever the choice. Null is returned both when nothing was selected
        // and after in-app guidance starts, so a caller opens an external app only for a non-null
        // result.
        isShowingNavigationDialog = false
        val destination = selectedNavigationDestination ?: return null
        if (!isInApp) return destination
        isShowingNavigationMap = true
        viewModelScope.launch {
            _navigationViewEffects.send(NavigationViewEffects.StartInAppNavigation(destination.placeId))
        }
        return null
    }

    /** Back on the riding screen: first the pause-or-end choice. */
    fun onRequestEndRideDialog(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("request_pause_or_end_ride_dialog", null)
        pauseOrEndRideDialog = true
    }

    fun togglePauseOrEndRideDialog() {
        // Flips the pause-or-end dialog, so the same call opens or dismisses it.
        pauseOrEndRideDialog = !pauseOrEndRideDialog
    }

    fun onRequestConfirmEndRideDialog() {
        // Swaps the pause-or-end choice for the final confirmation dialog.
        pauseOrEndRideDialog = false
        isEndRideDialogShowing = true
    }

    fun dismissEndRideDialog() {
        isEndRideDialogShowing = false
    }

    fun stopService(context: Context) {
        // Closes the confirmation and logs end_ride_confirmed. The no-argument stopService then
        // logs its own event, so a confirmed end records two events.
        isEndRideDialogShowing = false
        FirebaseAnalytics.getInstance(context).logEvent("end_ride_confirmed", null)
        stopService()
    }

    /** Fees for the ride in progress, on the fare it runs with. */
    fun onAddFeesClicked() {
        // Nothing is sent while there is no service or it has no selected fare.
        val fare = rideService.value?.selectedFare ?: return
        viewModelScope.launch {
            _viewEffects.send(OpenAddFees(fare))
        }
    }

    fun onShowProScreen() {
        viewModelScope.launch {
            _viewEffects.send(OpenProScreen)
        }
    }

    /** Wait time: the interval is kept where the riding sheet reads it. */
    fun pauseTrip() {
        // Goes through the RidingRepository singleton of the screens.riding package, not the
        // ridingRepository passed to this view model.
        midanix.ridemeter.screens.riding.RidingRepository.instance.pauseTrip()
    }

    fun resumeTrip() {
        midanix.ridemeter.screens.riding.RidingRepository.instance.resumeTrip()
    }

    /**
     * Builds the view model with the shared repository instances and the given dispatch and
     * currency. modelClass is not consulted, and the instance is cast to whatever T the caller
     * asked for.
     */
    class Factory(private val application: Application, private val dispatch: Dispatch?, private val currency: Currency): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val instance = RidingViewModel(
                application,
                RidingRepository.getInstance(),
                DataStoreRepository.getInstance(application),
                DispatchRepository.getInstance(application),
                dispatch,
                currency
            )
            
            return instance as T
        }
    }

    /**
     * Declared last, so it runs after every property initializer above. The minimum-fare sync runs
     * in viewModelScope and is cancelled with it.
     */
    init {

        viewModelScope.launch {
            startMinimumFareSync(application)
        }
    }
}

// Effects of the Compose riding screen. Places is set up before its search opens.
data object PlacesAutocompleteRequested : RidingViewModel.ViewEffects()
data object OpenNavigation : RidingViewModel.ViewEffects()
/**
 * Carries the fare captured when onAddFeesClicked ran.
 */
class OpenAddFees(val fare: Fare) : RidingViewModel.ViewEffects()
data object OpenProScreen : RidingViewModel.ViewEffects()
/**
 * These aliases give the screen shorter names for existing effects and create no new types.
 */
typealias OpenPlacesAutocomplete = RidingViewModel.ViewEffects.LaunchPlacesAutocomplete
typealias HasTollValue = RidingViewModel.ViewEffects.ShowTollValueDialog
