/*
 * Runs the live ride-meter screen. It hosts a map, requests high-accuracy location updates, and
 * copies the ride state exposed by RidingViewModel into text views, a surge button, a banner ad
 * and a bottom sheet. Data moves one way: onViewCreated collects the view model's flows on the
 * view lifecycle scope and writes them into the binding, while user actions such as search, end
 * ride, toll taps and surge taps go to the view model or open dialogs. A destination picked in the
 * Places autocomplete activity drops a pin, updates the destination and, for Pro users, asks the
 * view model for a route. The map helper, bottom-sheet behavior, location callback and binding
 * live from onViewCreated until onDestroyView releases them, and the menu provider is added in
 * onResume and removed in onPause.
 */
package midanix.ridemeter.riding

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.MenuProvider
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.MapUtil
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentRidingBinding
import midanix.ridemeter.fees.AddFeesToFareFragment
import midanix.ridemeter.models.Surge
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.riding.RidingViewModel.ViewEffects
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.common.util.Utils

/**
 * Implements BackPressed so a back press asks to end the ride until the user confirms, after which
 * back returns to the tabs screen.
 */
class RidingFragment : MeterBaseFragment(), BackPressed {

    /**
     * Set only by setUpBottomSheet, which runs when the view model emits SetUpBottomSheet; it is
     * null before that and after onDestroyView.
     */
    private var behavior: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Kept as a field so onDestroyView can remove the same callback instance that setUpBottomSheet
     * added.
     */
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    /**
     * Assigned in onCreate, before onViewCreated registers the callback and onDestroyView removes
     * it.
     */
    private lateinit var locationManager: FusedLocationProviderClient
    /**
     * Hands each batch of fixes to the map helper. The safe call makes it do nothing once
     * onDestroyView has cleared mapUtil.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            mapUtil?.onLocationUpdated(result)
        }
    }
    /**
     * Parsed from the fragment arguments in onCreate; when present, a newly created map starts
     * centred here at zoom 13.
     */
    private var mFirstZoomMapLatLng: LatLng? = null
    private var mMapFragment: SupportMapFragment? = null
    /**
     * Becomes true only after the user confirms ending the ride, which switches onBackPressed from
     * asking to navigating.
     */
    private var mServiceStopped: Boolean = false
    private var mapUtil: MapUtil? = null
    private lateinit var menuProvider: MenuProvider
    private lateinit var placesActivityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Length of the last total string shown; the text is refitted only when the length changes,
     * for example going from "9.99" to "10.00".
     */
    private var totalStringLength = 0 // avoids unessesary text sizing

    /**
     * Goes through the binding getter, so it throws if used after onDestroyView.
     */
    private val mButtonSurgeMultiplier get() = binding.fragmentRidingButtonSurgeMultiplier

    /**
     * Scoped to the activity and built from the application; here it is used only to open the trip
     * options screen for a finished ride.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }

    /**
     * Falls back to "Riding" while the ride service or its selected fare is null.
     */
    override fun getToolBarTitle(): String =
        viewModel.rideService.value?.selectedFare?.displayName ?: "Riding"

    override fun hasFragmentsInBackStack(): Boolean {
        return true
    }

    override fun clearBackStack() {
        // no-op
    }

    override fun getTagString(): String {
        return "riding_fragment_tag"
    }

    /**
     * Builds a leading newline, then for each surge "name | estimate" followed by a newline. For
     * example, entries A/1.2 and B/1.5 give "\nA | 1.2\nB | 1.5\n". An empty list shows no dialog.
     */
    private fun onSurgeEstimateEvent(surgeEstimateList: List<Surge>) {
        if (surgeEstimateList.isNotEmpty()) {
            val surgeEstimateMessageSb = StringBuilder()
            surgeEstimateMessageSb.append("\n")
            for (i in surgeEstimateList.indices) {
                val surge = surgeEstimateList[i]
                surgeEstimateMessageSb.append(surge.displayName)
                surgeEstimateMessageSb.append(" | ")
                surgeEstimateMessageSb.append(surge.estimate)
                if (i < surgeEstimateList.size) {
                    surgeEstimateMessageSb.append("\n")
                }
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.surge_estimate_format)
                .setMessage(surgeEstimateMessageSb.toString())
                .setPositiveButton(R.string.ok) { _, _ -> }
                .show()
        }
    }

    /**
     * The factory reads the currency's current value once, when the view model is first created;
     * later currency changes do not reach this factory.
     */
    internal val viewModel: RidingViewModel by viewModels {
        val app = requireActivity().application
        val currency = CurrencyRepository.getInstance(app).currency.value
        RidingViewModel.Factory(app, null, currency)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach because an activity-result launcher must be registered before the
        // fragment reaches STARTED.
        placesActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    val place = data?.let { Autocomplete.getPlaceFromIntent(it) }
                    if (place != null) {
                        // Shows the chosen name and re-inflates the search menu, which the close
                        // handler trims, so that item is available again.
                        binding.fragmentRidingSearch.setText(place.displayName)
                        binding.fragmentRidingSearch.menu.clear()
                        binding.fragmentRidingSearch.inflateMenu(R.menu.search_riding_fragment)
                        val locationProviderClient =
                            LocationServices.getFusedLocationProviderClient(requireActivity())
                        // The autocomplete intent requests the LOCATION field, which is what this
                        // line reads.
                        val destinationLatLng = place.location!!
                        // The pin and the view-model destination are set before the start-location
                        // and Pro checks, so the destination is kept even when no route is
                        // calculated.
                        mapUtil?.dropDestinationPin(destinationLatLng)
                        viewModel.updateDestination(destinationLatLng)
                        if (mapUtil != null) {
                            // The map helper's start location only decides whether an estimate is
                            // attempted; the route start itself comes from the fused provider's
                            // last location.
                            if (mapUtil!!.getStartLocation() == null) {
                                Toast.makeText(
                                    activity,
                                    R.string.please_try_estimate_later,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // A failed task or a null last location ends the listener
                                // silently, with no route and no message.
                                val locationTask: Task<Location> = locationProviderClient.lastLocation
                                locationTask.addOnCompleteListener { task ->
                                    val startLocation =
                                        (if (task.isSuccessful) task.result else null) ?: return@addOnCompleteListener
                                    val mStartLatLng =
                                        LatLng(startLocation.latitude, startLocation.longitude)
                                    // Only Pro users get a route calculation; everyone else gets a
                                    // subscribe toast.
                                    if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                                        viewModel.calculateRoute(checkNotNull(place.id), mStartLatLng)
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            R.string.please_subscribe_to_meter,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Places is initialized here so the autocomplete intent can be built as soon as the view
        // exists.
        initializePlaces()
        val arguments = arguments
        if (arguments != null) {
            val firstZoomLocation =
                arguments.getParcelable<Location>("bundle_extra_first_zoom_map_location")
            mFirstZoomMapLatLng =
                firstZoomLocation?.let { LatLng(it.latitude, it.longitude) }
        }
        // Created here so it exists before onViewCreated requests updates and onDestroyView
        // removes them.
        locationManager = LocationServices.getFusedLocationProviderClient(requireContext())
    }

    /**
     * Logs an analytics event on every call, then initializes Places with the new Places API
     * enabled. It is called from onCreate and again from launchPlacesAutoCompleteActivity when
     * Places reports it is not initialized.
     */
    private fun initializePlaces() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logEvent("places_initialize", null)
        Places.initializeWithNewPlacesApiEnabled(
            requireActivity().applicationContext,
            String(Base64.decode("QUl6YVN5Q1JiaXlrN2UyY3g3ZGlWVTlCeTR6b0ZaV2xXcjhnN3RV".toByteArray(), 0))
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in _binding until onDestroyView clears it; all view access goes
        // through the checked getter.
        _binding = FragmentRidingBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when there is no first-zoom argument, in which case GoogleMapOptions gets no
        // starting camera.
        val startingCameraPosition = mFirstZoomMapLatLng?.let {
            CameraPosition.Builder().target(it).zoom(13f).build()
        }
        val options = GoogleMapOptions().camera(startingCameraPosition)
        // When the view is recreated, the child fragment manager still holds the tagged map
        // fragment, so it is reused and not added a second time.
        val existingMap = childFragmentManager.findFragmentByTag("map_frag") as? SupportMapFragment
        mMapFragment = existingMap ?: SupportMapFragment.newInstance(options)
        // A new MapUtil is built on each view creation and bound to whichever map fragment is
        // current.
        mapUtil = MapUtil(requireContext(), mMapFragment!!)
        if (existingMap == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_riding_map_container, mMapFragment!!, "map_frag")
                .commit()
        }
        mapUtil!!.initMap()
        mapUtil!!.followLocation()
        // Asks for a fix about every 1000 ms, skips moves under 5 m, and waits for an accurate
        // first fix.
        val locationRequest = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
            .setMinUpdateDistanceMeters(5f)
            .setWaitForAccurateLocation(true)
            .build()
        // A null looper means callbacks run on the calling thread's looper, here the main thread.
        locationManager.requestLocationUpdates(locationRequest, locationCallback, null)
        binding.fragmentRidingSearch.setOnClickListener {
            launchPlacesAutoCompleteActivity()
        }
        // Only the close item clears the text, the pin and the routes, and it removes itself from
        // the menu; every click is reported as handled.
        binding.fragmentRidingSearch.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.fragment_riding_search_close) {
                binding.fragmentRidingSearch.setText("")
                binding.fragmentRidingSearch.menu.removeItem((R.id.fragment_riding_search_close))
                mapUtil?.clearDestinationPin()
                mapUtil?.removeAllRoutePolylines()
            }
            true
        }
        // Tells the view model once, just before the first draw, when view heights are known; the
        // listener removes itself so it does not fire on every frame.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewModel.onViewTreeReady()
                view.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        // Effects are collected on the view lifecycle scope, so collection stops at onDestroyView
        // and restarts with the next view.
        viewModel.viewEffects.onEach { effect ->
            when (effect) {
                is ViewEffects.SetUpBottomSheet -> setUpBottomSheet()
                is ViewEffects.SetUpAudio -> {
                    // Do nothing
                }
                is ViewEffects.SurgeEstimateEvent -> onSurgeEstimateEvent(effect.surgeList.orEmpty())
                is ViewEffects.ShowTollValueDialog -> showTollAlertDialog(requireContext(), effect.formattedToll)
                // Object effects are matched by equality and need no is check.
                ViewEffects.ShowTollInfoDialog -> {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.dialog_title_pro_feature)
                        .setMessage(R.string.dialog_message_pro_feature)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .show()
                }
                ViewEffects.LaunchPlacesAutocomplete -> launchPlacesAutoCompleteActivity()
                is ViewEffects.StartGuidanceWithNavApp -> {
                    // Do nothing
                }
                ViewEffects.StopNavigating -> {
                    // Do nothing
                }
                else -> {} // effects of the Compose riding screen
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // A non-null trip hands off to the trip options screen. Null means a ride in progress, so
        // the surge button's click handler is set up and the menu is refreshed.
        viewModel.showCompletedTrip.onEach { trip ->
            trip?.let { rideModel ->
                coordinatorViewModel.onTripOptionsScreenRequested(rideModel, true)
            } ?: run {
                setUpSurge()
                requireActivity().invalidateMenu()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Only the first leg's speed intervals are read; the route's full polyline is drawn with
        // them.
        viewModel.route.onEach { routeData ->
            val route = routeData?.legs?.get(0)
            route?.let {
                mapUtil?.addRoute(it.travelAdvisory.speedReadingIntervals, checkNotNull(routeData?.polyline))
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.distanceString.onEach { distance ->
            binding.fragmentRidingTextViewDistance.text = distance
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.locationList.onEach { locationList ->
            mapUtil?.onLocationListUpdated(locationList)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.minuteRateString.onEach { minuteRateString ->
            binding.fragmentRidingTextViewMinuteRate.text = minuteRateString
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.distanceRateString.onEach { distanceRateString ->
            binding.fragmentRidingTextViewDistanceRate.text = distanceRateString

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.distanceUnit.onEach { distanceUnit ->
            binding.fragmentRidingTextViewDistanceUnit.setText(distanceUnit)

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.baseFare.onEach { baseFareString ->
            binding.fragmentRidingTextViewBaseFare.text = baseFareString

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.feesString.onEach { feesString ->
            binding.fragmentRidingTextViewFees.text = feesString
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.fragmentRidingSettingsButton.setOnClickListener {
            launchAddFeesToFareFragment()
        }

        binding.fragmentRidingTextViewExtras.setOnClickListener {
            launchAddFeesToFareFragment()
        }

        viewModel.timeCostString.onEach { timeCostString ->
            binding.fragmentRidingTextViewTimeCost.text = timeCostString

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.distanceCostString.onEach { distanceCostString ->
            binding.fragmentRidingTextViewDistanceCost.text = distanceCostString

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The text is set before measuring, so adjustTextSize fits the new string.
        viewModel.totalCostString.onEach { totalCostString ->
            binding.fragmentRidingTextViewFareTotal.text = totalCostString
            if (totalStringLength != totalCostString.length) {
                totalStringLength = totalCostString.length
                adjustTextSize(binding.fragmentRidingTextViewFareTotal)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.taxCostString.onEach { taxCostString ->
            binding.fragmentRidingTextViewTaxCost.text = taxCostString
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.tollCostString.onEach { tollString ->
            binding.fragmentRidingTextViewTolls.text = tollString
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.fragmentRidingTextViewTolls.setOnClickListener {
            viewModel.onTollInfoClicked()
        }

        viewModel.timeString.onEach { timeString ->
            binding.fragmentRidingTextViewTime.text = timeString
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.surge.onEach { surge ->
            setSurgeButtonLabel(surge)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The guideline end follows the visible height of the bottom sheet, so views tied to it
        // stay above the sheet.
        viewModel.currentExposedBottomSheetHeight.onEach { height ->
            binding.fragmentRidingBottomSheetGuideline.setGuidelineEnd(height)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Read once per view creation; purchases made later do not show or hide the banner until
        // the view is recreated.
        val shouldShowAds =
            !InAppPurchaseUtil.getInstance().isMeterProEnabled.value && !InAppPurchaseUtil.getInstance().isAdFreeEnabled.value

        val adView = binding.fragmentRidingBannerAdView

        if (shouldShowAds) {
            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            // If the ad cannot load, the exception is reported to Crashlytics and the banner is
            // hidden.
            try {
                adView.loadAd(adRequest)
            } catch (e: UnsupportedOperationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                adView.visibility = View.GONE
            }
            adView.adListener = object : AdListener() {
                override fun onAdClicked() {
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_clicked", null)
                }

                override fun onAdClosed() {
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_closed", null)
                }

                override fun onAdLoaded() {
                    // The banner changes the layout, so refresh once the view tree is ready again
                    view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            viewModel.onViewTreeReady()
                            view.viewTreeObserver.removeOnPreDrawListener(this)
                            return true
                        }
                    })
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_loaded", null)
                }

                override fun onAdOpened() {
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_opened", null)
                }

                override fun onAdImpression() {
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_impression", null)
                }
            }
        } else {
            adView.visibility = View.GONE
        }
    }

    /**
     * Non-cancelable dialog; only Yes sends the route toll info to the service, and No just
     * closes.
     */
    private fun showTollAlertDialog(context: Context, formattedToll: String) {
        val tollFeeMessage = context.getString(R.string.toll_fee_dialog_message, formattedToll)
        val yesString = context.getString(R.string.yes)
        val noString = context.getString(R.string.no)
        AlertDialog.Builder(context)
            .setMessage(tollFeeMessage)
            .setPositiveButton(yesString) { _, _ -> viewModel.sendRouteTollInfoToService() }
            .setNegativeButton(noString) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    /**
     * Retries Places initialization once. If Places is still not ready, it logs an event and opens
     * nothing.
     */
    private fun launchPlacesAutoCompleteActivity() {
        if (!Places.isInitialized()) {
            FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_initialized", null)
            initializePlaces()
        }

        if (Places.isInitialized()) {
            // Overlay mode, asking for exactly the ID, display name and location that the result
            // handler in onAttach reads.
            val intent = Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, listOf(
                    Place.Field.ID,
                    Place.Field.DISPLAY_NAME,
                    Place.Field.LOCATION
                )
            ).build(requireContext())
            placesActivityResultLauncher.launch(intent)
        } else {
            FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_launched", null)
        }
    }

    /**
     * Builds a new provider on each call and stores it, so the removal in onPause always matches
     * the provider added by the last onResume.
     */
    private fun setUpMenu() {
        menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_riding_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onMenuItemSelectedImplementation(menuItem)
            }

            override fun onPrepareMenu(menu: Menu) {
                // do nothing
            }
        }

        requireActivity().addMenuProvider(menuProvider)
    }

    override fun onResume() {
        super.onResume()
        // Keeps the screen on while the meter is in the foreground; onPause clears the flag.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setUpMenu()
        (requireActivity() as MainActivity).queryPurchases()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("riding_screen", null)
        binding.fragmentRidingBannerAdView.resume()
    }

    /**
     * Only the end-ride item is handled, and it opens a confirmation dialog rather than stopping
     * straight away.
     */
    fun onMenuItemSelectedImplementation(item: MenuItem): Boolean {
        if (item.itemId == R.id.fragment_riding_end_ride) {
            stopService()
            return true
        }
        return false
    }

    /**
     * Passes the selected fare to the fees screen; the !! throws if the ride service has no value
     * yet.
     */
    private fun launchAddFeesToFareFragment() {
        val addFeesToFareFragment = AddFeesToFareFragment()
        val args = Bundle()
        args.putParcelable("fee_line_items_bundle_arg", viewModel.rideService.value!!.selectedFare)
        addFeesToFareFragment.arguments = args
        NavigationUtils.replaceFragment(
            requireActivity().supportFragmentManager,
            R.id.activity_main_container,
            addFeesToFareFragment,
            true
        )
    }

    /**
     * Undoes what onResume set up: the screen-on flag, the menu provider and the running banner.
     */
    override fun onPause() {
        super.onPause()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireActivity().removeMenuProvider(menuProvider)
        binding.fragmentRidingBannerAdView.pause()
    }

    /**
     * The binding is cleared last because the ad cleanup before it reads it. Location updates are
     * removed so the callback stops reaching a destroyed map.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.fragmentRidingBannerAdView.let { adView ->
            (adView.parent as? ViewGroup)?.removeView(adView)
            adView.destroy()
        }
        locationManager.removeLocationUpdates(locationCallback)
        mapUtil = null
        mMapFragment = null
        // The callback is removed only if a behavior was created, since setUpBottomSheet may never
        // have run for this view.
        behavior?.let {
            behavior!!.removeBottomSheetCallback(bottomSheetCallback!!)
        }
        bottomSheetCallback = null
        behavior = null
        _binding = null
    }

    override fun onBackPressed() {
        if (mServiceStopped) {
            (activity as MainActivity).showTabsFragment()
        } else {
            stopService()
        }
    }

    /**
     * Only the positive button stops the service and sets mServiceStopped; Cancel leaves the ride
     * running.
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
     * Only installs the click handler. The surge dialog coroutine runs in the fragment's
     * lifecycleScope, not the view's.
     */
    private fun setUpSurge() {
        mButtonSurgeMultiplier.setOnClickListener {
            val dataStoreRepository =
                DataStoreRepository.getInstance(requireActivity().application)
            lifecycleScope.launch {
                setUpSurgeDialog(dataStoreRepository)
            }
        }
    }

    /**
     * Converts the current size to dp, measures the text, and steps down 1 dp until it fits the
     * padded width. For example, at density 2 a 48 px size starts at 24 dp; if the text measures
     * 320 px against 300 px available, 23 dp (46 px) is tried next. The loop stops before 12 dp,
     * and if nothing fits, or the width is still zero, the size is left unchanged.
     */
    private fun adjustTextSize(textView: TextView) {
        val availableWidth =
            textView.width - textView.paddingLeft - textView.paddingRight
        val displayMetrics = resources.displayMetrics
        val text = textView.text.toString()
        val textPaint = Paint()
        // Set initial text size.
        textPaint.textSize = textView.textSize
        textPaint.typeface = textView.typeface
        var newTextSizeFloat = textPaint.textSize / displayMetrics.density
        // step the text size down until the text fits
        while (newTextSizeFloat > 12f) {
            val newTextSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newTextSizeFloat, displayMetrics)
            textPaint.textSize = newTextSize
            if (textPaint.measureText(text) <= availableWidth) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
                return
            } else {
                newTextSizeFloat -= 1
            }
        }
    }

    /**
     * Opens a numeric entry dialog for the global surge multiplier and shows the soft keyboard
     * right away.
     */
    fun showSetSurgeDialog() {
        val alertLayout =
            LayoutInflater.from(activity).inflate(R.layout.alert_dialog_edit_text, null, false)
        val editText: EditText = alertLayout.findViewById(R.id.alert_dialog_edit_text)
        val dataStoreRepository =
            DataStoreRepository.getInstance(requireActivity().application)
        lifecycleScope.launch {
            // The prefill runs in a coroutine and may arrive after the dialog is shown; a stored
            // value of zero or less leaves the field empty.
            val surge = dataStoreRepository.userPreferencesFlow.first().surgeGlobalMultiplier
            if (surge > 0) {
                editText.setText(surge.toString())
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.surge_multiplier)
            .setView(alertLayout)
            .setPositiveButton(R.string.set) { dialog, _ ->
                val newSurgeMultiplier = editText.text.toString()
                // Empty input or a lone "." closes the dialog without saving anything.
                if (newSurgeMultiplier.isEmpty() || newSurgeMultiplier == ".") {
                    dialog.dismiss()
                    return@setPositiveButton
                }
                val surgeFloat = newSurgeMultiplier.toFloat()
                // The value is saved in the fragment's lifecycleScope, so the save is cancelled if
                // the fragment is destroyed first.
                lifecycleScope.launch {
                    saveSurgeMultiplier(dataStoreRepository, surgeFloat)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
        // Focus plus an always-visible soft-input mode makes the keyboard open together with the
        // dialog; after show() the dialog has a window.
        editText.requestFocus()
        val window = dialog.window!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Throws before onCreateView and after onDestroyView, so view access outside that span fails
     * loudly.
     */
    private val binding : FragmentRidingBinding
        get() = checkNotNull(_binding) { "Required value was null." }


    private var _binding: FragmentRidingBinding? = null

    /**
     * Formats the multiplier to two decimals and puts it into the button label template.
     */
    private fun setSurgeButtonLabel(surge: Float) {
        val surgeMultiplierText = Utils.format2Decimals(surge)
        val buttonLabel =
            String.format(getString(R.string.surge_button_label), surgeMultiplierText)
        mButtonSurgeMultiplier.text = buttonLabel
        mButtonSurgeMultiplier.invalidate()
    }

    /**
     * The peek height is the sum of the fare total, the distance/time row and the banner heights
     * as measured at call time, so it is only right once layout has run. The view model gets the
     * peek height and a zero slide offset, so the guideline starts at the peek position.
     */
    private fun setUpBottomSheet() {
        val layout = binding.fragmentRidingBottomSheet
        behavior = BottomSheetBehavior.from(layout).apply {
            bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    Log.d("riding_fragment_tag", "onStateChanged: $newState")
                }

                // Each slide reports the sheet height and offset, from which the view model
                // derives the visible height that drives the guideline.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    Log.d("riding_fragment_tag", "onSlide: $slideOffset")
                    viewModel.onBottomSheetVisibleHeightChange(bottomSheet.height, slideOffset)
                }
            }
        }
        behavior?.addBottomSheetCallback(bottomSheetCallback!!)
        val afterPeekHeight =
            binding.fragmentRidingTextViewFareTotal.height + binding.fragmentRidingLinearLayoutDistanceTimeContainer.height + binding.fragmentRidingBannerAdView.height
        Log.d("riding_fragment_tag", "setUpBottomSheet: ${binding.fragmentRidingBannerAdView.height}")
        behavior?.setPeekHeight(afterPeekHeight)
        viewModel.setPeekHeight(afterPeekHeight)
        viewModel.onBottomSheetVisibleHeightChange(afterPeekHeight, 0f)
    }

    companion object
}
