/*
 * Runs a ride meter over an embedded navigation map: it binds RidingViewModel's fare, time,
 * distance, toll and surge flows to text views and turns the view model's effects into dialogs,
 * place search, in-app turn-by-turn guidance or a handoff to an external navigation app. The
 * Navigator arrives asynchronously in onCreate, so setAudioFlags and removeNavigation check that
 * it is initialized before use. The map container gets each fragment lifecycle callback forwarded
 * to it. The bottom sheet is configured only when the view model emits SetUpBottomSheet, and its
 * peek height becomes the map's bottom padding. Confirming the end of the ride sets
 * mServiceStopped, which changes what a back press does.
 */
package midanix.ridemeter.navigation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.followMyLocation
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.navigation.ListenableResultFuture
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.Waypoint
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.NavigationFragmentBinding
import midanix.ridemeter.fees.AddFeesToFareFragment
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.preferences.NavigationApp
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.riding.RidingViewModel
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.common.util.Utils

/**
 * Implements BackPressed through onBackPressed, which either asks to end the ride or returns to
 * the tabs screen once the ride has been stopped.
 */
class NavigationMeterFragment : MeterBaseFragment(), BackPressed {

    /**
     * Scoped to the activity, so other fragments in the same activity share this instance; here it
     * is only asked to open the trip options screen when a completed trip is emitted.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }
    /**
     * Scoped to this fragment and created on first access: the factory reads the optional
     * "dispatch" argument (null when absent) and the currency value current at that moment, so
     * later currency changes do not reach this construction.
     */
    private val viewModel: RidingViewModel by viewModels {
        RidingViewModel.Factory(
            requireActivity().application,
            arguments?.getParcelable<Dispatch>("dispatch"),
            CurrencyRepository.getInstance(requireActivity().application).currency.value,
        )
    }

    /**
     * Set together with bottomSheetCallback in setUpBottomSheet and cleared together in
     * onDestroyView; the !! there relies on the callback being non-null whenever behavior is.
     */
    private var behavior: BottomSheetBehavior<FrameLayout>? = null
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    /**
     * Non-null only between onCreateView and onDestroyView; the binding accessor at the end of the
     * class throws outside that window.
     */
    private var _binding: NavigationFragmentBinding? = null
    /**
     * Derived from an optional Location argument in onAttach; it stays null when there are no
     * arguments or no such entry.
     */
    private var mFirstZoomMapLatLng: LatLng? = null
    /**
     * Assigned only inside onNavigatorReady, which can come after the view is built; reading it
     * earlier throws UninitializedPropertyAccessException, hence the isInitialized checks.
     */
    private lateinit var mNavigator: Navigator
    private var mMapFragment: SupportMapFragment? = null
    /**
     * Becomes true once the driver confirms ending the ride and is never reset in this class;
     * onBackPressed reads it.
     */
    private var mServiceStopped: Boolean = false
    /**
     * Registered in onAttach because registerForActivityResult must be called before the fragment
     * is started.
     */
    private lateinit var placesActivityResultLauncher: ActivityResultLauncher<Intent>

    override fun getTagString(): String = "navigation_fragment_tag"

    override fun isActionBarEnabled(): Boolean {
        return false
    }

    override fun getToolBarTitle(): String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Runs on every attach, and tryToLaunchPlacesAutoCompleteActivity retries it if Places
        // still reports itself uninitialized.
        initializePlaces()
        // With no arguments, mFirstZoomMapLatLng keeps its null default.
        arguments?.let { bundle ->
            val firstZoomMapLocation: Location? = bundle.getParcelable("bundle_extra_first_zoom_map_location")
            mFirstZoomMapLatLng = firstZoomMapLocation?.let { LatLng(it.latitude, it.longitude) }
        }

        placesActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // A cancelled or failed autocomplete is ignored; only RESULT_OK with data and a
                // non-null place updates the destination, and the destinationPlace collector in
                // onViewCreated then starts routing to it.
                if (it.resultCode == Activity.RESULT_OK) {
                    it.data?.let { intent ->
                        val place: Place? = Autocomplete.getPlaceFromIntent(intent)
                        if (place != null) {
                            viewModel.setDestinationPlace(place)
                        }
                    }
                }
            }
    }

    /**
     * Logs an analytics event, decodes the Base64 literal to bytes, turns them into a String with
     * the platform default charset and uses that as the key for Places initialization on the
     * application context.
     */
    private fun initializePlaces() {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("places_initialize", null)
        val ai = Base64.decode("QUl6YVN5Q1JiaXlrN2UyY3g3ZGlWVTlCeTR6b0ZaV2xXcjhnN3RV".toByteArray(), Base64.DEFAULT)
        Places.initializeWithNewPlacesApiEnabled(requireActivity().applicationContext, String(ai))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Navigator is delivered through a callback rather than returned, so every use of
        // mNavigator depends on onNavigatorReady having run first.
        NavigationApi.getNavigator(activity, object : NavigationApi.NavigatorListener {
            @SuppressLint("MissingPermission")
            override fun onNavigatorReady(navigator: Navigator) {
                // Set the ready Navigator instance.
                mNavigator = navigator

                // Tells the view model that guidance can now be used.
                viewModel.onNavigationReady()

                // The callback may come before onCreateView or after onDestroyView, when _binding
                // is null and binding would throw; in that case the map is not told to follow the
                // location.
                if (_binding != null) {
                    binding.fragmentMeterNavigationMapContainer.getMapAsync { googleMap -> googleMap.followMyLocation(0) }
                }

                val routingOptions = RoutingOptions()

                routingOptions.travelMode(0)
            }

            // Every branch calls displayMessage with its default flag of false, so none of these
            // errors produces a toast.
            override fun onError(@NavigationApi.ErrorCode errorCode: Int) {
                when (errorCode) {
                    1 -> displayMessage("Error loading Navigation SDK: " + "Your API key is invalid or not authorized to use the Navigation SDK.")
                    2 -> displayMessage("Error loading Navigation SDK: " + "User did not accept the Navigation Terms of Use.")
                    3 -> displayMessage("Error loading Navigation SDK: Network error.")
                    4 -> displayMessage("Error loading Navigation SDK: " + "Location permission is missing.")
                    else -> displayMessage("Error loading Navigation SDK: " + errorCode)
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        _binding = NavigationFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The map container needs its own lifecycle calls; onCreate gets the saved state here, and
        // onStart, onResume, onPause, onStop, onDestroyView, onConfigurationChanged and
        // onSaveInstanceState below forward the rest.
        binding.fragmentMeterNavigationMapContainer.onCreate(savedInstanceState)
        binding.fragmentMeterNavigationMapContainer.getMapAsync { googleMap -> googleMap.uiSettings.isCompassEnabled = false }
        // Collected on the view lifecycle scope, so collection stops with the view; each
        // preference emission reapplies the audio flags, and emissions that arrive before the
        // Navigator exists change nothing.
        DataStoreRepository.getInstance(requireActivity().application)
            .userPreferencesFlow
            .onEach { setAudioFlags(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.fragmentMeterNavigationFloatingActionButton.setOnClickListener {
            viewModel.onFloatingActionDestinationClicked()
        }
        // A one-shot listener: on the first pre-draw, layout is done and view sizes are known, so
        // the view model is told the tree is ready, the listener removes itself, and returning
        // true lets the frame draw.
        view.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    viewModel.onViewTreeReady()
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            },
        )

        // The address row is shown only for a dispatch with an address; its visibility is later
        // read by setUpBottomSheet when it computes the peek height.
        if (viewModel.dispatchAddress != null) {
            binding.fragmentMeterNavigationDestinationAddress.text = viewModel.dispatchAddress
            binding.fragmentMeterNavigationDestinationAddress.visibility = View.VISIBLE
        } else {
            binding.fragmentMeterNavigationDestinationAddress.visibility = View.GONE
        }
        // Opens the chooser for in-app, Google Maps or Waze guidance.
        binding.fragmentMeterNavigationDestinationAddress.setOnClickListener {
            showAlertDialog() // 3 routing options
        }

        // A non-null place starts in-app routing and switches the button to the clear-destination
        // icon; null clears the route and shows the search icon. A place without an id throws
        // IllegalStateException.
        viewModel.destinationPlace.onEach {
            if (it != null) {
                navigateToPlace(it.id ?: throw IllegalStateException("Required value was null."), RoutingOptions())
                binding.fragmentMeterNavigationFloatingActionButton.setImageResource(R.drawable.wrong_location_24px)
            } else {
                removeNavigation()
                binding.fragmentMeterNavigationFloatingActionButton.setImageResource(R.drawable.baseline_search_24)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // One-off events from the view model, collected only while the view exists.
        viewModel.viewEffects.onEach {
            when (it) {
                is RidingViewModel.ViewEffects.SetUpBottomSheet -> setUpBottomSheet()
                is RidingViewModel.ViewEffects.SurgeEstimateEvent -> {
                }
                is RidingViewModel.ViewEffects.ShowTollValueDialog ->
                    showTollAlertDialog(requireContext(), it.formattedToll)
                // The toll info dialog carries only an OK button with an empty handler, so it
                // changes no state.
                RidingViewModel.ViewEffects.ShowTollInfoDialog -> {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.dialog_title_pro_feature)
                        .setMessage(R.string.dialog_message_pro_feature)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .show()
                }
                // The result comes back through placesActivityResultLauncher, registered in
                // onAttach.
                RidingViewModel.ViewEffects.LaunchPlacesAutocomplete ->
                    tryToLaunchPlacesAutoCompleteActivity()

                RidingViewModel.ViewEffects.StopNavigating -> removeNavigation()
                is RidingViewModel.ViewEffects.SetUpAudio -> {
                    setAudioFlags(it.userPrefs)
                    it.destinationLocation?.let {
                        navigateToPlace(it.place_id, RoutingOptions())
                    }
                }

                is RidingViewModel.ViewEffects.StartGuidanceWithNavApp ->
                    when (it.option) {
                        // In-app guidance uses the dispatch's place id, not its coordinates.
                        NavigationApp.METER -> navigateToPlace(it.dispatchDestination.place_id, RoutingOptions())
                        // Builds a google.navigation URI from the dispatch coordinates, e.g. lat
                        // 40.5 and lon -3.7 give "google.navigation:q=40.5,-3.7", and restricts
                        // the intent to the Maps package.
                        NavigationApp.GOOGLE_MAPS -> {
                            try {
                                val startNavigation =
                                    "google.navigation:q=" +
                                        it.dispatchDestination.dispatch_location.lat +
                                        "," + it.dispatchDestination.dispatch_location.lon
                                val startNavigationIntent = Intent(Intent.ACTION_VIEW, Uri.parse(startNavigation))
                                startNavigationIntent.setPackage("com.google.android.apps.maps")
                                startActivity(startNavigationIntent)
                            } catch (exception: ActivityNotFoundException) {
                                // When Maps is not installed, the store page for it is opened
                                // instead; if nothing can handle that either, the exception's
                                // message is shown as a toast.
                                try {
                                    startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")),
                                    )
                                } catch (exceptionAfter: ActivityNotFoundException) {
                                    Toast.makeText(activity, exceptionAfter.localizedMessage, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        NavigationApp.WAZE -> {
                            try {
                                val startNavigation = "waze://?ll=" + it.dispatchDestination.dispatch_location.lat + "," +
                                    it.dispatchDestination.dispatch_location.lon + "&navigate=yes"
                                val startWazeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(startNavigation))
                                startActivity(startWazeIntent)
                            } catch (exceptionAfter: ActivityNotFoundException) {
                                try {
                                    startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")),
                                    )
                                } catch (exceptionAfter: ActivityNotFoundException) {
                                    Toast.makeText(activity, exceptionAfter.localizedMessage, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        else -> {
                        }
                    }
                else -> {} // effects of the Compose riding screen
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // A completed trip is handed to the coordinator along with true; null wires up the surge
        // button and asks the activity to rebuild its menu.
        viewModel.showCompletedTrip.onEach {
            if (it != null) {
                coordinatorViewModel.onTripOptionsScreenRequested(it, true)
            } else {
                setUpSurge()
                requireActivity().invalidateMenu()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Each of these collectors copies one formatted value into one text view and stops with
        // the view lifecycle, so nothing is written after onDestroyView.
        viewModel.distanceString.onEach {
            binding.fragmentMeterNavigationTextViewDistance.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.minuteRateString.onEach {
            binding.fragmentMeterNavigationTextViewMinuteRate.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.distanceRateString.onEach {
            binding.fragmentMeterNavigationTextViewDistanceRate.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.distanceUnit.onEach {
            binding.fragmentMeterNavigationTextViewDistanceUnit.setText(it)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.baseFare.onEach {
            binding.fragmentMeterNavigationTextViewBaseFare.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.feesString.onEach {
            binding.fragmentMeterNavigationTextViewFees.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.timeCostString.onEach {
            binding.fragmentMeterNavigationTextViewTimeCost.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.distanceCostString.onEach {
            binding.fragmentMeterNavigationTextViewDistanceCost.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.totalCostString.onEach {
            binding.fragmentMeterNavigationTextViewFareTotal.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.taxCostString.onEach {
            binding.fragmentMeterNavigationTextViewTaxCost.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.tollCostString.onEach {
            binding.fragmentMeterNavigationTextViewTolls.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.fragmentMeterNavigationTextViewTollsInfo.setOnClickListener {
            viewModel.onTollInfoClicked()
        }
        viewModel.timeString.onEach {
            binding.fragmentMeterNavigationTextViewTime.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.surge.onEach {
            setSurgeButtonLabel(it)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.fragmentMeterNavigationTextViewExtras.setOnClickListener {
            launchAddFeesToFareFragment()
        }

        // Ending the ride from the button goes through the same confirmation dialog as a back
        // press.
        binding.fragmentMeterNavigationFloatingActionButtonEndRide.setOnClickListener {
            stopService()
        }
        // Opens navigation settings in the activity's main container with the same helper and
        // arguments used for the fees screen.
        binding.fragmentMeterNavigationFloatingActionButtonSettings.setOnClickListener {
            NavigationUtils.replaceFragment(
                requireActivity().supportFragmentManager,
                R.id.activity_main_container,
                NavigationSettingsFragment(),
                true,
            )
        }
    }

    /**
     * Item positions map to options: 0 is METER, 1 GOOGLE_MAPS and 2 WAZE, so the items array and
     * the when branches must stay in the same order.
     */
    private fun showAlertDialog() {
        val items = arrayOf<CharSequence>("In App", "Google Maps", "Waze")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Choose Navigation Option")
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> viewModel.onNavigationOptionClicked(NavigationApp.METER)
                1 -> viewModel.onNavigationOptionClicked(NavigationApp.GOOGLE_MAPS)
                2 -> viewModel.onNavigationOptionClicked(NavigationApp.WAZE)
            }
        }
        builder.create().show()
    }

    /**
     * Passes the selected fare of the current ride service under "fee_line_items_bundle_arg"; the
     * !! throws if rideService holds null.
     */
    private fun launchAddFeesToFareFragment() {
        val fragment = AddFeesToFareFragment()
        val bundle = Bundle()
        bundle.putParcelable(
            "fee_line_items_bundle_arg",
            viewModel.rideService.value!!.selectedFare,
        )
        fragment.arguments = bundle
        NavigationUtils.replaceFragment(
            requireActivity().supportFragmentManager,
            R.id.activity_main_container,
            fragment,
            true,
        )
    }

    /**
     * Turns the mute preference into an audio guidance flag: 2 gives 2, or 10 with bluetooth; 4
     * gives 4, or 12 with bluetooth; 0 and any other value give 0.
     */
    private fun setAudioFlags(userPreferences: UserPreferences) {
        val navigationMuteState: Int = userPreferences.navigationMuteState
        val navigationBluetoothEnabled: Boolean = userPreferences.isNavigationBluetoothEnabled
        // Before the Navigator is ready, the preferences are read and then dropped.
        if (::mNavigator.isInitialized) {
            var audioFlag = 0
            if (navigationMuteState != 0) {
                // With bluetooth enabled, 8 is added to the guidance flag.
                audioFlag =
                    when (navigationMuteState) {
                        2 ->
                            if (navigationBluetoothEnabled) 10 else 2
                        4 ->
                            if (navigationBluetoothEnabled) 12 else 4
                        else -> 0
                    }
            }
            mNavigator.setAudioGuidance(audioFlag)
        }
    }

    /**
     * The dialog cannot be cancelled, so the driver must answer it; only "yes" sends the route
     * toll info to the service, and "no" does nothing.
     */
    private fun showTollAlertDialog(
        context: Context,
        formattedToll: String,
    ) {
        val confirmationMessage = context.getString(R.string.toll_fee_dialog_message, formattedToll)
        val optimizedRoutePositiveButtonText = context.getString(R.string.yes)
        val optimizedRouteNegativeButtonText = context.getString(R.string.no)

        AlertDialog.Builder(context)
            .setMessage(confirmationMessage)
            .setPositiveButton(optimizedRoutePositiveButtonText) { _, _ -> viewModel.sendRouteTollInfoToService() }
            .setNegativeButton(optimizedRouteNegativeButtonText) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    /**
     * Tries one re-initialization when Places reports itself uninitialized, then launches the
     * overlay autocomplete only if that worked.
     */
    private fun tryToLaunchPlacesAutoCompleteActivity() {
        if (!Places.isInitialized()) {
            FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_initialized", null)
            initializePlaces()
        }
        if (Places.isInitialized()) {
            // ID has to be among the fields because the destinationPlace collector throws on a
            // place with no id.
            val fields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION)
            val intent =
                Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                    .build(requireContext())
            placesActivityResultLauncher.launch(intent)
        } else {
            // Only logged; the driver gets no feedback when the search cannot open.
            FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_launched", null)
        }
    }

    /**
     * Clears destinations before stopping guidance; does nothing before the Navigator is ready.
     */
    private fun removeNavigation() {
        if (::mNavigator.isInitialized) {
            mNavigator.clearDestinations()
            mNavigator.stopGuidance()
        }
    }

    /**
     * Requires mNavigator to be initialized, since it is used without a check; routes to a place
     * id and starts guidance once the route resolves.
     */
    private fun navigateToPlace(
        placeId: String,
        travelMode: RoutingOptions,
    ) {
        val waypoint: Waypoint =
            try {
                Waypoint.builder()
                    .setPlaceIdString(placeId)
                    .build()
            } catch (e: Waypoint.UnsupportedPlaceIdException) {
                // An unsupported place id ends the call without a toast, because displayMessage
                // gets its default flag.
                displayMessage("Error starting navigation: Place ID is not supported.")
                return
            }
        // The future is nullable; when setDestination returns null, no listener is attached and
        // guidance never starts.
        val pendingRoute: ListenableResultFuture<Navigator.RouteStatus>? =
            mNavigator.setDestination(waypoint, travelMode)

        // Listens to the result for setting the destination.
        pendingRoute?.setOnResultListener { routeStatus ->
            when (routeStatus) {
                // Guidance starts only after the route is confirmed, and the view model is told
                // guidance was used.
                Navigator.RouteStatus.OK -> {
                    // Start turn-by-turn guidance along the current route.
                    mNavigator.startGuidance()
                    viewModel.onGuidanceUsed()
                }
                // Route failures pass true, so the driver sees a toast; unknown statuses append
                // the status to the generic message.
                Navigator.RouteStatus.NO_ROUTE_FOUND ->
                    displayMessage(getString(R.string.error_starting_navigation_no_route_found), true)
                Navigator.RouteStatus.NETWORK_ERROR ->
                    displayMessage(getString(R.string.error_starting_navigation_network_error), true)
                Navigator.RouteStatus.ROUTE_CANCELED ->
                    displayMessage(getString(R.string.error_starting_navigation_route_canceled), true)
                else ->
                    displayMessage(getString(R.string.error_starting_navigation) + routeStatus, true)
            }
        }
    }

    /**
     * Shows a short toast only when shouldShowToDriver is true; otherwise the message is dropped.
     */
    private fun displayMessage(
        s: String,
        shouldShowToDriver: Boolean = false,
    ) {
        if (shouldShowToDriver) {
            Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        binding.fragmentMeterNavigationMapContainer.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.fragmentMeterNavigationMapContainer.onResume()
        // Keeps the screen on only while the fragment is resumed; onPause clears the flag.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        FirebaseAnalytics.getInstance(requireContext()).logEvent("navigation_screen", null)
    }

    override fun onPause() {
        super.onPause()
        binding.fragmentMeterNavigationMapContainer.onPause()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()
        binding.fragmentMeterNavigationMapContainer.onStop()
    }

    /**
     * Destroys the map with the view and removes the sheet callback before the references and
     * binding are nulled.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.fragmentMeterNavigationMapContainer.onDestroy()
        mMapFragment = null
        behavior?.removeBottomSheetCallback(bottomSheetCallback!!)
        bottomSheetCallback = null
        behavior = null
        _binding = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        binding.fragmentMeterNavigationMapContainer.onConfigurationChanged(newConfig)
    }

    /**
     * Uses _binding instead of binding because state can be saved when the view no longer exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _binding?.let { binding ->
            binding.fragmentMeterNavigationMapContainer.onSaveInstanceState(outState)
        }
    }

    /**
     * Before the ride is stopped, a back press asks for confirmation; afterwards it casts the host
     * to MainActivity and shows the tabs, which fails if the host is another activity.
     */
    override fun onBackPressed() {
        if (mServiceStopped) {
            (activity as MainActivity).showTabsFragment()
        } else {
            stopService()
        }
    }

    /**
     * Only the positive button stops the service and sets mServiceStopped; cancel leaves the ride
     * running and the back behaviour unchanged.
     */
    private fun stopService() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.end_ride)
            .setMessage(R.string.end_ride_confirmation)
            .setPositiveButton(R.string.end_ride) { _, _ ->
                viewModel.stopService()
                mServiceStopped = true
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Leaves the back stack untouched, while hasFragmentsInBackStack always reports true.
     */
    override fun clearBackStack() {}

    override fun hasFragmentsInBackStack(): Boolean = true

    /**
     * Does nothing without a view; the click coroutine runs on the fragment's lifecycleScope and
     * passes this fragment to showGlobalSurgeDialogIfNeeded.
     */
    private fun setUpSurge() {
        _binding?.fragmentMeterNavigationButtonSurgeMultiplier?.let {
            it.setOnClickListener { view ->
                val dataStoreRepository: DataStoreRepository =
                    DataStoreRepository.getInstance(requireActivity().application)
                lifecycleScope.launch {
                    // The global surge explanation shows once, then the surge dialog.
                    showGlobalSurgeDialogIfNeeded(dataStoreRepository, this@NavigationMeterFragment)
                }
            }
        }
    }

    /**
     * The stored multiplier is filled in from a coroutine, so the field can change after the
     * dialog is already on screen.
     */
    fun showSetSurgeDialog() {
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        val inflatedView =
            inflater.inflate(R.layout.alert_dialog_edit_text, null, false)
        val surgeEditText: EditText = inflatedView.findViewById(R.id.alert_dialog_edit_text)
        val dataStoreRepository = DataStoreRepository.getInstance(requireActivity().application)
        lifecycleScope.launch {
            // Pre-fill the field with the stored multiplier.
            fillSurgeMultiplier(dataStoreRepository, surgeEditText)
        }

        val showSetSurgeDialog: AlertDialog =
            AlertDialog.Builder(activity)
                .setTitle(R.string.surge_multiplier)
                .setView(inflatedView)
                .setPositiveButton(R.string.set) { dialog, _ ->
                    val stringValue: String = surgeEditText.text.toString()
                    // Only an empty field or a lone "." is screened out and dismisses without
                    // saving; any other text goes to toFloat and the result is saved from a
                    // coroutine.
                    if (stringValue.isEmpty() || stringValue == ".") {
                        dialog.dismiss()
                    } else {
                        val floatValue = stringValue.toFloat()
                        lifecycleScope.launch {
                            saveSurgeMultiplier(dataStoreRepository, floatValue)
                        }
                    }
                }.setNegativeButton(R.string.cancel) { _, _ -> }.show()
        // Focuses the field and forces the keyboard to show; window is non-null because show() has
        // already run.
        surgeEditText.requestFocus()
        showSetSurgeDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Puts the two-decimal text from Utils.format2Decimals into the surge label template; safe
     * calls make it a no-op when there is no view.
     */
    private fun setSurgeButtonLabel(surgeMultiplier: Float) {
        val surgeButtonLabel = getString(R.string.surge_button_label)
        val parsedSurgeMultiplier = java.lang.String.format(surgeButtonLabel, Utils.format2Decimals(surgeMultiplier))
        _binding?.fragmentMeterNavigationButtonSurgeMultiplier?.text = parsedSurgeMultiplier
        _binding?.fragmentMeterNavigationButtonSurgeMultiplier?.invalidate()
    }

    /**
     * Has to run after layout, because it reads measured heights, which are still 0 before the
     * first layout pass.
     */
    private fun setUpBottomSheet() {
        val bottomSheetLayout = binding.fragmentMeterNavigationBottomSheet
        behavior = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                Log.d("riding_fragment_tag", "onStateChanged: $newState")
            }

            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float,
            ) {
                Log.d("riding_fragment_tag", "onSlide: $slideOffset")
                // Every slide reports the sheet's full height and its offset so the view model can
                // work out the visible part.
                viewModel.onBottomSheetVisibleHeightChange(
                    bottomSheet.height,
                    slideOffset,
                )
            }
        }
        bottomSheetCallback?.let {
            behavior?.addBottomSheetCallback(
                it,
            )
        }
        // Peek height is the fare total row plus the address row when it is visible, e.g. 120px +
        // 48px = 168px, or 120px when the address is GONE.
        var peekHeight = binding.fragmentMeterNavigationTextViewFareTotal.height
        val addressHeight = if (binding.fragmentMeterNavigationDestinationAddress.visibility == View.VISIBLE) {
            binding.fragmentMeterNavigationDestinationAddress.height
        } else {
            0
        }
        peekHeight += addressHeight
        behavior?.peekHeight = peekHeight
        viewModel.setPeekHeight(peekHeight)
        // Posted so the padding is applied after the current layout pass; it keeps map content
        // above the collapsed sheet.
        binding.fragmentMeterNavigationMapContainer.post {
            binding.fragmentMeterNavigationMapContainer.setPadding(
                binding.fragmentMeterNavigationMapContainer.paddingLeft,
                binding.fragmentMeterNavigationMapContainer.paddingTop,
                binding.fragmentMeterNavigationMapContainer.paddingRight,
                peekHeight,
            )
        }
        // Reports the starting collapsed state, with offset 0 and the peek height as the visible
        // height.
        viewModel.onBottomSheetVisibleHeightChange(peekHeight, 0f)
    }

    /**
     * Throws IllegalStateException when accessed outside the onCreateView to onDestroyView window.
     */
    private val binding get() = _binding ?: throw IllegalStateException("Required value was null.")

    companion object
}
