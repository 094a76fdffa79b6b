/*
 * Backs the start-ride screen by turning device locations into fare fetches, exposing the selected
 * ride service and its fare list as flows, and sending one-shot UI actions through a channel that
 * the screen collects. Locations arrive through onLocationResult, either directly or from the
 * fused-provider callback that onScreenActive registers and onScreenInactive removes. A fetch
 * starts only when services are empty or stale, or after refresh(), and never while one is already
 * loading. The derived flows combine repository flows with data-store preferences. A selection
 * change is persisted before the fare rows are rebuilt from the reread selection.
 */
package midanix.ridemeter.start_ride

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.android.libraries.places.api.model.Place
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.TripEstimateSearchScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.FleetService
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.permissions.checkSinglePermission
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.simple_list.SimpleListViewModel
import midanix.ridemeter.utils.SharedPreferencesUtils

class StartRideViewModel(
    application: Application,
    private val dataStoreRepository: DataStoreRepository,
    internal val startRideRepository: StartRideRepository,
    private val fleetRepository: FleetRepository,
    private val profileRepository: ProfileRepository,
    private val fareRepository: FareRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
) : AndroidViewModel(application) {
    private var mShouldRefresh = false // set by refresh() so the next location result refetches fares
    /**
     * Decides in onPlaceSelected whether a picked place becomes the origin or the destination of a
     * new trip estimate.
     */
    private var isSearchingOrigin = false
    /**
     * Set by showNetworkToast and cleared at the start of each fetch. While it is set,
     * onLocationResult skips the automatic empty-or-stale refetch, so only refresh() retries.
     */
    private var wasFetchFareError = false

    /**
     * StartRideScreen (Compose) makes this view model from the location provider alone; the
     * repositories are the app's singletons, as StartRideFragment passes them.
     */
    constructor(locationProvider: FusedLocationProviderClient) : this(
        InAppPurchaseUtil.getInstance().application,
        DataStoreRepository.getInstance(InAppPurchaseUtil.getInstance().application),
        StartRideRepository.getInstance(InAppPurchaseUtil.getInstance().application),
        FleetRepository.getInstance(InAppPurchaseUtil.getInstance().application),
        ProfileRepository.getInstance(InAppPurchaseUtil.getInstance().application),
        FareRepository.getInstance(InAppPurchaseUtil.getInstance().application),
        SupabaseRealtimeRepository.getInstance(),
    ) {
        // Only this constructor assigns the provider. A view model built through the primary
        // constructor keeps it null, so onScreenActive and onScreenInactive then request or remove
        // no updates.
        this.locationProvider = locationProvider
    }

    /**
     * The null initializer runs inside the primary constructor, before the secondary constructor's
     * body, so the provider assigned there is kept.
     */
    private var locationProvider: FusedLocationProviderClient? = null
    /**
     * The same callback object is passed to both requestLocationUpdates and removeLocationUpdates,
     * because removal matches this exact instance.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // lastLocation may be null. onLocationResult still stores it, which clears the
            // published location.
            this@StartRideViewModel.onLocationResult(locationResult.lastLocation)
        }
    }

    /** Raised when an unfinished ride can be resumed; ResumeRideDialog lowers it. */
    val showRestartRideDialog = mutableStateOf(false)

    /**
     * The channel is rendezvous by default, so each send suspends until the screen receives it.
     * receiveAsFlow hands each effect to one collector only, so consumed effects are not delivered
     * again.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Yields null when no service name equals the stored selection, for example before any
     * services load or after the chosen service disappears.
     */
    val selectedRideService =
        combine(
            startRideRepository.rideServices,
            dataStoreRepository.userPreferencesFlow,
        ) { rideServices, userPreferences ->
            rideServices.firstOrNull { it.serviceName == userPreferences.selectedRideServiceName }
        }

    /**
     * Waits for 300 ms of quiet so that a burst of service and preference updates causes one
     * rebuild, and drops null selections. Rebuilding the fare rows is a side effect of each
     * emission and runs only while something collects this flow.
     */
    val rideServiceAndSelectedRideService =
        selectedRideService
            .debounce(300)
            .filterNotNull()
            .map { rideService ->
                createTripTypeViewModels(rideService)
                // The services list is read from the repository's current value when the item is
                // emitted, not taken from the combine.
                rideService to startRideRepository.rideServices.value
            }

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _originPlace = MutableStateFlow<Place?>(null)
    val originPlace = _originPlace.asStateFlow()

    private val _tripTypeViewModels = MutableStateFlow<List<SimpleListViewModel>>(listOf())
    val tripTypeViewModels = _tripTypeViewModels.asStateFlow()

    private val _lastLocation = MutableStateFlow<Location?>(null)
    val lastLocation = _lastLocation.asStateFlow()

    /**
     * True only once a location has arrived and a service is selected.
     */
    val shouldShowTripEstimateSearch =
        combine(
            _lastLocation,
            selectedRideService,
        ) { location, rideService ->
            location != null && rideService != null
        }

    val startRideButtonEnabled = selectedRideService.map { it != null }

    val selectedFare = selectedRideService.map { it?.selectedFare }

    val startRideButtonVisibility =
        startRideRepository.rideServices.map { if (it.isEmpty()) View.GONE else View.VISIBLE }

    val toolBarTitle =
        selectedRideService.map { it?.serviceName ?: application.getString(R.string.app_name) }

    private val isSharingWithFleet = dataStoreRepository.userPreferencesFlow.map { it.isSharingWithFleet }

    /**
     * With a fleet, exactly one of the online and offline buttons shows, chosen by the sharing
     * preference. Without a fleet, neither shows.
     */
    val shouldShowGoOnlineButton =
        combine(
            isSharingWithFleet,
            fleetRepository.fleet,
        ) { sharing, fleet ->
            fleet != null && !sharing
        }
    val shouldShowGoOfflineButton =
        combine(
            isSharingWithFleet,
            fleetRepository.fleet,
        ) { sharing, fleet ->
            fleet != null && sharing
        }

    /**
     * The flags are reset and isLoading is raised before launching, so a location arriving
     * mid-fetch fails the !isLoading check in onLocationResult and starts no second fetch.
     */
    private fun fetchFareInfo(location: Location) {
        _isLoading.value = true
        mShouldRefresh = false
        wasFetchFareError = false
        // Runs on IO, and exceptions go to the API's handler. The finally block still lowers
        // isLoading when the calls throw.
        viewModelScope.launch(ApiService.coroutineExceptionHandler + Dispatchers.IO) {
            try {
                val fareInfoResponse = startRideRepository.fetchFareInfo(location)
                // User fares are fetched whether or not the fare info response succeeded.
                fetchUserFares()

                if (!fareInfoResponse.isSuccessful) {
                    showNetworkToast()
                }
                if (supabaseRepository.isLoggedIn()) {
                    fleetRepository.fetchFleet()
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Refreshes user fares only when a fleet is known. onScreenActive calls this last.
     */
    fun onResume() {
        viewModelScope.launch(ApiService.coroutineExceptionHandler + Dispatchers.IO) {
            val fleet = fleetRepository.fleet.first()
            if (fleet != null) {
                fetchUserFares()
            }
        }
    }

    /**
     * Returns early when not logged in. When both the fares flag and the minimum-fare flag are
     * uploaded, fares are fetched directly. Otherwise a fetch happens only when
     * allow_fleet_custom_fares is exactly false. For example, with no fleet, null != false
     * returns; a fleet with the flag true also returns.
     */
    private suspend fun fetchUserFares() {
        if (!supabaseRepository.isLoggedIn()) return

        if (!dataStoreRepository.userPreferencesFlow.first().hasUploadedFares ||
            !dataStoreRepository.userPreferencesFlow
                .first()
                .hasUploadedMinFare
        ) {
            val fleet = fleetRepository.fleet.first()
            // Only continue when there is a fleet that doesn't allow custom fares
            if (fleet?.allow_fleet_custom_fares != false) return
        }
        // The uploaded-fares flag is reread and passed on as useFleetFares. On the path through
        // the fleet check it can be false.
        val useFleetFares = dataStoreRepository.userPreferencesFlow.first().hasUploadedFares
        fareRepository.getFares(useFleetFares)
    }

    /**
     * Sets the error flag that onLocationResult reads before the toast effect is sent.
     */
    private suspend fun showNetworkToast() {
        wasFetchFareError = true
        _viewEffects.send(
            ViewEffects.ShowAPIError(getApplication<Application>().getString(R.string.network_error)),
        )
    }

    /**
     * One-shot commands for the screen. The objects carry no data, and the classes carry what
     * their destination needs.
     */
    sealed class ViewEffects {
        class ResumeRide(private val location: Location?) : ViewEffects()

        class StartRideService(val location: Location?, val selectedRideService: RideService) : ViewEffects()

        class ShowManageCustomFaresScreen(val areFleetFares: Boolean) : ViewEffects()

        class ShowAPIError(val message: String) : ViewEffects()

        class ShowToast(val toastStringRes: Int) : ViewEffects()

        class ShowSendReceiptScreen protected constructor() : ViewEffects() {
            var trip: Trip? = null
                private set
        }

        class CreateTrip(
            val originPlace: Place?,
            val destinationPlace: Place,
            val location: Location,
            val fare: Fare,
        ) : ViewEffects()

        class ShowFareDetailsScreen(val rideService: RideService) : ViewEffects()

        object ShowLoginScreen : ViewEffects()

        object ShowSnackBarForLocationNotAvailable : ViewEffects()

        object LaunchLocationSettingsScreen : ViewEffects()

        object ShowRestartRideDialogue : ViewEffects()

        object ShowRestartFleetDialog : ViewEffects()

        data object StartFleetSharing : ViewEffects()

        object ShowSearchScreen : ViewEffects()

        object ShowLocationPermissionsScreen : ViewEffects()

        object SetUpMeterScreen : ViewEffects()

        class NoFaresAvailable(val rideService: RideService) : ViewEffects()

        /**
         * screen is typed Any. onTripEstimateClicked passes a TripEstimateSearchScreenRoute.
         */
        class LaunchTripEstimateScreen(val screen: Any) : ViewEffects()
    }

    /**
     * The key's presence in shared preferences marks an unfinished ride. Both the Compose dialog
     * state and a channel effect are raised, so either kind of screen can show the prompt.
     */
    fun checkIfRideNeedsToRestart(context: Context) {
        if (SharedPreferencesUtils.containsKey(context, "gps_service_bundle_key_2")) {
            showRestartRideDialog.value = true
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ShowRestartRideDialogue)
            }
        }
    }

    /**
     * Scans the running services for FleetService by class name. Int.MAX_VALUE removes the cap on
     * how many entries are returned.
     */
    fun isFleetServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (FleetService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * If the service is not running while the preference still says sharing is on, goOnline sends
     * StartFleetSharing so the screen starts it again.
     */
    fun checkIfFleetServiceNeedsToRestart(context: Context) {
        if (!isFleetServiceRunning(context)) {
            viewModelScope.launch {
                val prefs = dataStoreRepository.userPreferencesFlow.first()
                if (prefs.isSharingWithFleet) {
                    goOnline()
                }
            }
        }
    }

    /**
     * Resumes only if the saved-ride key is still present. The current last location, which can be
     * null, travels with the effect. Analytics records which branch ran.
     */
    fun resumeRide(context: Context?) {
        if (context != null && SharedPreferencesUtils.containsKey(context, "gps_service_bundle_key_2")) {
            context.let {
                FirebaseAnalytics.getInstance(it).logEvent("resume_ride_through_dialog", null)
            }
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ResumeRide(_lastLocation.value))
            }
        } else {
            context?.let {
                FirebaseAnalytics.getInstance(it).logEvent("resume_ride_failed", null)
            }
        }
    }

    /**
     * With a null context nothing is logged and the saved ride bundle stays.
     */
    fun clearLastRide(context: Context?) {
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent("cancel_resume_ride_through_dialog", null)
            SharedPreferencesUtils.clearResumeRideBundle(context)
        }
    }

    /**
     * Example: with no services, no earlier error, nothing loading and a non-null location, a
     * fetch starts. After a failed fetch, wasFetchFareError blocks the empty-or-stale branch, so
     * fetching resumes only once refresh() sets mShouldRefresh.
     */
    fun onLocationResult(lastLocation: Location?) {
        if ((
                mShouldRefresh ||
                    (!wasFetchFareError && (startRideRepository.rideServices.value.isEmpty() || startRideRepository.isDataStale()))
            ) &&
            !_isLoading.value &&
            lastLocation != null
        ) {
            fetchFareInfo(lastLocation)
        }
        // Stored after the check, and stored even when null. The fetch itself uses the parameter.
        _lastLocation.value = lastLocation
    }

    /**
     * Nothing is fetched here. The flag takes effect on the next location result that passes the
     * other checks.
     */
    fun refresh() {
        mShouldRefresh = true
    }

    /**
     * checkNotNull throws inside the coroutine when no service is selected, and the coroutine then
     * ends without sending. A copy of the service is what gets sent.
     */
    fun startRideButtonClicked() {
        FirebaseAnalytics.getInstance(getApplication()).logEvent("start_ride_button_clicked", null)
        viewModelScope.launch {
            _viewEffects.send(
                ViewEffects.StartRideService(
                    _lastLocation.value,
                    checkNotNull(selectedRideService.first()?.copy()),
                ),
            )
        }
    }

    /**
     * Positions follow the rows from createTripTypeViewModels: 0 until options.size are fares, and
     * position options.size is the trailing action row. Example: with 3 options, rows 0 to 2
     * select fares and row 3 opens fare details or custom-fare management.
     */
    fun onListItemClicked(position: Int) {
        viewModelScope.launch {
            val oldSelectedRideService = checkNotNull(selectedRideService.first())
            if (position == oldSelectedRideService.options.size) {
                // isCustom is nullable, so a null value is treated as not custom here.
                if (oldSelectedRideService.isCustom != true) {
                    // custom fares don't have fare details.
                    if (oldSelectedRideService.selectedFareIndex < oldSelectedRideService.options.size) {
                        _viewEffects.send(
                            ViewEffects.ShowFareDetailsScreen(
                                oldSelectedRideService,
                            ),
                        )
                    } else {
                        _viewEffects.send(
                            ViewEffects.ShowToast(
                                R.string.select_different_fare,
                            ),
                        )
                    }
                } else {
                    // manage custom fares
                    if (oldSelectedRideService.serviceName ==
                        getApplication<Application>().getString(R.string.custom)
                    ) {
                        // The service named with the localized "custom" string is the user's own,
                        // so it opens with areFleetFares false. Any other custom service opens as
                        // fleet fares.
                        _viewEffects.send(
                            ViewEffects.ShowManageCustomFaresScreen(false),
                        )
                    } else {
                        _viewEffects.send(
                            ViewEffects.ShowManageCustomFaresScreen(true),
                        )
                    }
                }
            } else {
                // Mutates the in-memory service object before persisting the index.
                oldSelectedRideService.selectedFareIndex = position
                // new selection is recorded in this viewmodel =>
                // transaction must be complete before createTripTypeViewModels is called or a
                // previous selection will be registered
                dataStoreRepository.setSelectedFareIndex(position)
                // The selection is reread after the write so the rebuilt rows reflect the stored
                // index.
                val selectedRideService = checkNotNull(selectedRideService.first())
                createTripTypeViewModels(selectedRideService)
            }
        }
    }

    /**
     * Builds one row per fare, checking the one at selectedFareIndex, then one always-highlighted
     * navigation row. Example: with index 1 of 3 fares, the checked states are false, true, false,
     * true. An out-of-range index leaves no fare checked.
     */
    internal fun createTripTypeViewModels(selectedRideService: RideService) {
        val viewModels = mutableListOf<SimpleListViewModel>()
        val fares = selectedRideService.options
        val selected = selectedRideService.selectedFareIndex

        val application = getApplication<Application>()
        for (i in fares.indices) {
            val fare = fares[i]
            viewModels.add(
                SimpleListViewModel(
                    fare.displayName,
                    selected == i,
                    R.drawable.check_24px,
                    android.R.attr.colorPrimary,
                ),
            )
        }

        // We don't want to show the user the fare details of a custom fare
        if (selectedRideService.isCustom == true) {
            viewModels.add(
                SimpleListViewModel(
                    application.getString(R.string.manage_custom_fares),
                    true,
                    R.drawable.keyboard_arrow_right_24px,
                    R.attr.unselectedIcon,
                ),
            )
        } else {
            viewModels.add(
                SimpleListViewModel(
                    application.getString(R.string.fare_details),
                    true,
                    R.drawable.keyboard_arrow_right_24px,
                    R.attr.unselectedIcon,
                ),
            )
        }

        // The whole list is replaced, so collectors receive one new value per rebuild.
        _tripTypeViewModels.value = viewModels
    }

    /**
     * Only the preference is written. selectedRideService and the flows built on it update from
     * the data store.
     */
    fun onNewRideServiceSelected(rideService: RideService) {
        viewModelScope.launch {
            dataStoreRepository.setSelectedRideService(rideService)
        }
    }

    /**
     * The preference is saved before the effect is sent, so checkIfFleetServiceNeedsToRestart
     * later sees sharing on.
     */
    fun goOnline() {
        viewModelScope.launch {
            dataStoreRepository.setIsSharingWithFleet(true)
            _viewEffects.send(ViewEffects.StartFleetSharing)
        }
    }

    /**
     * When logged in, the driver's realtime status is sent with all-null fields. No effect is sent
     * to the screen.
     */
    fun goOffline() {
        viewModelScope.launch {
            dataStoreRepository.setIsSharingWithFleet(false)
            if (supabaseRepository.isLoggedIn()) {
                profileRepository.updateDriverRealtimeStatus(
                    updateFleetLocationBody = ApiService.UpdateFleetLocationBody(null, null, null),
                )
            }
        }
    }

    fun onPlaceSelected(place: Place) {
        if (isSearchingOrigin) {
            onOriginPlaceSelected(place)
        } else {
            createTrip(place)
        }
    }

    private fun onOriginPlaceSelected(place: Place) {
        viewModelScope.launch {
            _originPlace.value = place
        }
    }

    /**
     * checkNotNull throws inside the coroutine when there is no location, no selected service or
     * no selected fare. The origin place may be null.
     */
    private fun createTrip(place: Place) {
        viewModelScope.launch {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(getApplication())
            firebaseAnalytics.logEvent("estimate_trip_cost", null)
            _viewEffects.send(
                ViewEffects.CreateTrip(
                    originPlace.value,
                    place,
                    checkNotNull(_lastLocation.value),
                    checkNotNull(checkNotNull(selectedRideService.first()).selectedFare),
                ),
            )
        }
    }

    fun requestBackgroundLocationPermissions() {
        FirebaseAnalytics.getInstance(getApplication()).logEvent("request_background_location_permissions", null)
        viewModelScope.launch {
            _viewEffects.send(
                ViewEffects.LaunchLocationSettingsScreen,
            )
        }
    }
    /**
     * As StartRideFragment.onResume: without fine location the set-up screen asks for it; with it,
     * background location is asked for on Android 10 and later.
     */
    fun checkPermissions(context: Context) {
        viewModelScope.launch {
            if (!context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                _viewEffects.send(ViewEffects.ShowLocationPermissionsScreen)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !context.checkSinglePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            ) {
                _viewEffects.send(ViewEffects.LaunchLocationSettingsScreen)
            }
        }
    }

    /** Location updates run only while the screen is shown, as between the fragment's onResume and onPause. */
    @SuppressLint("MissingPermission") // checked first
    fun onScreenActive(context: Context) {
        // Both restart checks run on every activation, before location updates are requested.
        checkIfRideNeedsToRestart(context)
        checkIfFleetServiceNeedsToRestart(context)
        if (context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Asks for high-accuracy fixes with a 50 ms interval. The provider may deliver them
            // less often.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 50L).build()
            // Callbacks run on the main looper, so onLocationResult reads and writes its flags on
            // the main thread.
            locationProvider?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }
        onResume()
    }

    /**
     * Removes the same callback instance that onScreenActive registered.
     */
    fun onScreenInactive() {
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    /**
     * Does nothing without a selected fare. The location is converted to the app's own Location
     * model and may be null.
     */
    fun onTripEstimateClicked() {
        viewModelScope.launch {
            val fare = selectedRideService.first()?.selectedFare ?: return@launch
            val location = _lastLocation.value?.let { midanix.ridemeter.models.Location(it.latitude, it.longitude) }
            _viewEffects.send(ViewEffects.LaunchTripEstimateScreen(TripEstimateSearchScreenRoute(fare, location)))
        }
    }

    /** Fleet fares are every custom service but the user's own "Custom" one, as in onListItemClicked. */
    fun onManageCustomFaresClicked(context: Context) {
        // The service name is read from the passed context before launching, not inside the
        // coroutine.
        val customServiceName = context.getString(R.string.custom)
        viewModelScope.launch {
            val rideService = selectedRideService.first() ?: return@launch
            _viewEffects.send(ViewEffects.ShowManageCustomFaresScreen(rideService.serviceName != customServiceName))
        }
    }

    /**
     * Unlike onListItemClicked, this checks for a null selectedFare rather than comparing the
     * index with options.size.
     */
    fun onShowFareDetailsClicked() {
        viewModelScope.launch {
            val rideService = selectedRideService.first() ?: return@launch
            _viewEffects.send(
                if (rideService.selectedFare != null) ViewEffects.ShowFareDetailsScreen(rideService)
                else ViewEffects.ShowToast(R.string.select_different_fare),
            )
        }
    }

    /**
     * The checks StartRideFragment made on StartRideService, in its order: background location
     * (Android 10 and later), fine location, then at least one fare.
     */
    fun startRideButtonClicked(context: Context) {
        FirebaseAnalytics.getInstance(getApplication()).logEvent("start_ride_button_clicked", null)
        viewModelScope.launch {
            // Returns silently when no service is selected, whereas the no-argument overload
            // throws.
            val rideService = selectedRideService.first()?.copy() ?: return@launch
            _viewEffects.send(
                when {
                    // The first matching branch wins. Example: on Android 10 or later with fine
                    // location but without background location, the result is SetUpMeterScreen.
                    // Below Android 10, with fine location and no options, it is NoFaresAvailable.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !context.checkSinglePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> ViewEffects.SetUpMeterScreen
                    !context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION) -> ViewEffects.ShowLocationPermissionsScreen
                    rideService.options.isEmpty() -> ViewEffects.NoFaresAvailable(rideService)
                    else -> ViewEffects.StartRideService(_lastLocation.value, rideService)
                },
            )
        }
    }
}
