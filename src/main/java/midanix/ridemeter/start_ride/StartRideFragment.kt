/*
 * Shows the screen where a driver picks a ride service and fare, then starts a metered ride, goes
 * online or offline with a fleet, or opens the trip search and estimate screens. The fragment
 * builds StartRideViewModel from repository singletons and shares CoordinatorViewModel with its
 * activity. In onViewCreated it collects the view model's flows to drive the buttons, the toggle
 * group, the fare list and the title, and turns each ViewEffects value into a toast, dialog,
 * navigation, permission request or service start. Fused location updates run only between
 * onResume and onPause and feed viewModel.onLocationResult. A Places autocomplete result comes
 * back through the launcher registered in onAttach, and a banner ad loads unless an ad-free or pro
 * purchase is active.
 */
package midanix.ridemeter.start_ride

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.text.Charsets

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.auth.SignInFragment
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.custom_fare.ManageCustomFaresFragment
import midanix.ridemeter.databinding.FragmentStartRideBinding
import midanix.ridemeter.fare_details.FareDetailsFragment
import midanix.ridemeter.fare_estimate.TripEstimateSearchFragment
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.FleetService
import midanix.ridemeter.item_decorators.SimpleDividerItemDecoration
import midanix.ridemeter.models.RideService
import midanix.ridemeter.permissions.checkBackgroundLocationPermissionAPI29
import midanix.ridemeter.permissions.checkSinglePermission
import midanix.ridemeter.permissions.launchMeterSettings
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.simple_list.SimpleListAdapter
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.viewmodel.BaseViewModelFactory

/**
 * As the SimpleListAdapter.Delegate, the fragment receives fare list taps in onListItemClicked and
 * passes them to the view model by position.
 */
class StartRideFragment : MeterBaseFragment(), SimpleListAdapter.Delegate {
    /**
     * The view model is scoped to this fragment. The factory lambda runs lazily on first access,
     * so requireActivity() is only called once the fragment is attached, which is the case from
     * onAttach on.
     */
    @VisibleForTesting
    internal val viewModel: StartRideViewModel by viewModels {
        BaseViewModelFactory {
            StartRideViewModel(
                requireActivity().application,
                DataStoreRepository.getInstance(requireActivity().application),
                StartRideRepository.getInstance(requireActivity().application),
                FleetRepository.getInstance(requireActivity().application),
                ProfileRepository.getInstance(requireActivity().application),
                FareRepository.getInstance(requireActivity().application),
                SupabaseRealtimeRepository.getInstance()
            )
        }
    }

    /**
     * Activity-scoped, so the same instance is shared with other fragments of the host. Loading
     * state, sign-in and permission navigation, ride service start and trip creation all go
     * through it.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(
            requireActivity().application
        )
    }

    /**
     * This field is non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentStartRideBinding? = null
    /**
     * The getter throws IllegalStateException outside the onCreateView to onDestroyView window.
     * For that reason the swipe-refresh collector tests _binding directly instead of going through
     * this getter.
     */
    private val binding get() = checkNotNull(_binding)

    // mFareAdapter for the recycler view inside this fragment.
    private var mFareAdapter: SimpleListAdapter? = null

    /**
     * Created in onCreate and cleared in onDestroy. Location updates themselves are requested in
     * onResume and removed in onPause.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * The same callback instance has to be passed to both requestLocationUpdates and
     * removeLocationUpdates, otherwise the removal would not match the request and updates would
     * keep flowing while paused.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Registration has to happen before the fragment reaches CREATED, which is why it is done in
     * onAttach rather than on demand when the search effect arrives.
     */
    private lateinit var placesActivityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * setUpMenu assigns this anew on every onResume and onPause removes it, so the options menu
     * entries exist only while the fragment is resumed. onPause relies on onResume having run
     * first.
     */
    private lateinit var menuProvider: MenuProvider

    /**
     * Holds the latest value of shouldShowTripEstimateSearch so that onPrepareMenu, which cannot
     * suspend, can read it synchronously.
     */
    private var shouldShowTripEstimate = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Set up the Places ActivityResultLauncher
        placesActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK is handled; a cancelled or failed autocomplete leaves the view
                // model untouched. The Place carries only the fields requested in
                // launchPlacesAutoCompleteActivity.
                val place: Place = checkNotNull(Autocomplete.getPlaceFromIntent(result.data))
                viewModel.onPlaceSelected(place)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client and callback are built here, before any onResume, so the forced unwrap of
        // locationCallback in onResume and onPause has a value throughout the fragment's life.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // lastLocation is passed through as is and may be null, so onLocationResult
                // receives a nullable location.
                viewModel.onLocationResult(locationResult.lastLocation);
            }
        }

        // Places is set up once per fragment creation. The ShowSearchScreen handler calls this
        // again if Places still reports that it is uninitialized.
        initializePlaces()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentStartRideBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter is created for each view and dropped in onDestroyView, so it never
        // outlives the RecyclerView it feeds.
        mFareAdapter = SimpleListAdapter(this)

        // The RecyclerView's own size does not depend on its item count, so adapter changes skip a
        // layout pass for the list container.
        binding.startRideFragmentRecyclerViewTripType.setHasFixedSize(true)
        binding.startRideFragmentRecyclerViewTripType.addItemDecoration(
            SimpleDividerItemDecoration(requireContext())
        )
        binding.startRideFragmentRecyclerViewTripType.layoutManager =
            LinearLayoutManager(activity)
        binding.startRideFragmentRecyclerViewTripType.adapter = mFareAdapter



        // Pull-to-refresh asks the view model to reload. The spinner is turned off either by the
        // isLoading collector below or when onCityInfoEvent runs.
        binding.startRideFragmentSwipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        // Every collector in this method is launched in the view lifecycle scope, so it is
        // cancelled in onDestroyView and started again only with the next onViewCreated. This one
        // shows the shared progress bar while the coordinator is loading.
        coordinatorViewModel.isLoading.onEach {
            binding.fragmentStartRideProgressBar.visibility = if (it) View.VISIBLE else View.GONE
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // This flow can still emit after the view is gone, so _binding is checked before the swipe
        // layout is touched.
        viewModel.isLoading.onEach {
            if (_binding != null) {
                binding.startRideFragmentSwipeRefreshLayout.isRefreshing = it
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        val rideServiceButton = binding.startRideFragmentToggle
        // A toggle group calls this listener both when a button is checked and when it is
        // unchecked, so only the checked event is forwarded. The RideService comes from the
        // button's tag, which onCityInfoEvent sets; its check() calls also reach this listener.
        rideServiceButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
            val button = group.findViewById<View>(checkedId)
            if (isChecked) {
                viewModel.onNewRideServiceSelected(button.tag as RideService)
            }
        }

        // The pair's first element is the selected service and its second is the full list;
        // onCityInfoEvent takes them in reverse order. The action bar title is refreshed on every
        // emission.
        viewModel.rideServiceAndSelectedRideService.onEach {
            onCityInfoEvent(it.second, it.first)
            setActionBarTitle()
        }.launchIn(viewLifecycleOwner.lifecycleScope)


        // swapData replaces the items and notifyDataSetChanged redraws every row, since no
        // per-item diff is computed.
        viewModel.tripTypeViewModels.onEach {
            mFareAdapter?.apply {
                swapData(it)
                notifyDataSetChanged()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.startRideFragmentButtonStartRide.setOnClickListener {
            viewModel.startRideButtonClicked()
        }

        // invalidateOptionsMenu makes the menu call onPrepareMenu again, which reads the field set
        // just before.
        viewModel.shouldShowTripEstimateSearch.onEach {
            shouldShowTripEstimate = it
            requireActivity().invalidateOptionsMenu()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // This assumes the host activity is MainActivity.
        viewModel.toolBarTitle.onEach {
            (activity as MainActivity).supportActionBar?.title = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.startRideButtonVisibility.onEach {
            binding.startRideFragmentButtonStartRide.visibility = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.startRideFragmentButtonGoOnline.setOnClickListener {
            viewModel.goOnline()
        }

        viewModel.shouldShowGoOnlineButton.onEach {
            binding.startRideFragmentButtonGoOnline.visibility =
                if (it) View.VISIBLE else View.GONE
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.startRideFragmentButtonGoOffline.setOnClickListener {
            viewModel.goOffline()
        }

        viewModel.shouldShowGoOfflineButton.onEach {
            binding.startRideFragmentButtonGoOffline.visibility =
                if (it) View.VISIBLE else View.GONE
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // When disabled, the start button shows the no-custom-fares text in place of the start
        // label, so the user can see why it cannot be pressed.
        viewModel.startRideButtonEnabled.onEach {
            if (it) {
                setStartRideButton(true, R.string.start_ride)
            } else {
                setStartRideButton(false, R.string.no_custom_fares_created)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The realtime repository is a process-wide singleton, so its effects reach this screen
        // even though the view model also holds the same instance.
        val supabaseRealtimeRepository =
            SupabaseRealtimeRepository.getInstance()

        // Only ShowLoginScreen is acted on, by asking the coordinator for the sign-in screen with
        // true; every other realtime effect is ignored here.
        supabaseRealtimeRepository.viewEffects.onEach {
            when (it) {
                is SupabaseRealtimeRepository.ViewEffects.ShowLoginScreen -> coordinatorViewModel.navigateToSignInScreen(
                    true
                )

                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Effects are handled one at a time in emission order. A branch that returns early via
        // return@onEach skips only the rest of that single effect.
        viewModel.viewEffects.onEach {
            when (it) {
                is StartRideViewModel.ViewEffects.ShowAPIError -> {
                    Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT)
                        .show()
                    // The error message is logged to analytics under the event name "retrofit"
                    // with the key "throwable".
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("retrofit", Bundle().apply {
                        putString("throwable", it.message)
                    })
                }

                is StartRideViewModel.ViewEffects.ShowRestartRideDialogue -> {
                    // Yes resumes the stored ride and Cancel clears it. Dismissing the dialog
                    // without pressing a button does neither, so the same check can offer the
                    // dialog again on the next onResume.
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.resume_ride)
                        .setMessage(R.string.resume_last_ride_message)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            viewModel.resumeRide(context)
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            viewModel.clearLastRide(context)
                        }.show()
                }

                // Yes calls goOnline and Cancel calls goOffline, so either button settles the
                // fleet state.
                StartRideViewModel.ViewEffects.ShowRestartFleetDialog -> {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.resume_online_status_with_fleet)
                        .setMessage(R.string.resume_online_status_body)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            viewModel.goOnline()
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            viewModel.goOffline()
                        }.show()
                }

                is StartRideViewModel.ViewEffects.ResumeRide -> {
                    (activity as MainActivity).startService()
                }

                is StartRideViewModel.ViewEffects.StartRideService -> {
                    // StartRideService passes three gates in order: background location on API 29
                    // and up, then fine location, then a non-empty fare list. The first gate that
                    // fails logs an event, shows a toast and ends the handling. For example, on
                    // API 30 with fine location granted but background location denied, the meter
                    // settings open and the coordinator is never called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!requireContext().checkSinglePermission(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            )
                        ) {
                            FirebaseAnalytics.getInstance(requireContext())
                                .logEvent("background_location_not_granted", null)
                            Toast.makeText(
                                requireContext(),
                                R.string.background_location_permission_required,
                                Toast.LENGTH_LONG
                            ).show()
                            requireActivity().launchMeterSettings()
                            return@onEach
                        }
                    }

                    // Without fine location the permissions screen is requested through the
                    // coordinator rather than opened directly.
                    if (!requireContext().checkSinglePermission(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        coordinatorViewModel.showLocationPermissionsFragment()
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("fine_location_not_granted", null)
                        Toast.makeText(
                            requireContext(),
                            R.string.location_permission_denied,
                            Toast.LENGTH_LONG
                        ).show()
                        return@onEach
                    }

                    // A service with no fare options cannot run the meter, so the toast names the
                    // service and the ride does not start.
                    if (it.selectedRideService.options.isEmpty()) {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("no_fares_available", null)
                        Toast.makeText(
                            requireContext(),
                            getString(
                                R.string.no_fares_available_for,
                                it.selectedRideService.serviceName
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@onEach
                    }

                    val location = it.location
                    // This is reached only after all three gates pass. The location is taken from
                    // the effect exactly as the view model supplied it.
                    coordinatorViewModel.startRideService(it.selectedRideService, location)
                }

                is StartRideViewModel.ViewEffects.ShowFareDetailsScreen -> {
                    // Each navigation branch calls replaceFragment on the main container with true
                    // as the last argument.
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        FareDetailsFragment.newInstance(it.rideService),
                        true
                    )
                }

                is StartRideViewModel.ViewEffects.ShowToast -> {
                    Toast.makeText(requireContext(), it.toastStringRes, Toast.LENGTH_SHORT).show()
                }

                is StartRideViewModel.ViewEffects.ShowManageCustomFaresScreen -> {
                    // The flag is read by ManageCustomFaresFragment under the "are_fleet_fare"
                    // key.
                    val bundle = Bundle().apply {
                        putBoolean(
                            "are_fleet_fare",
                            it.areFleetFares
                        )
                    }

                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageCustomFaresFragment().apply {
                            arguments = bundle
                        },
                        true
                    )
                }

                StartRideViewModel.ViewEffects.StartFleetSharing -> {
                    // The fleet service is started in the foreground through an explicit intent,
                    // and the start is logged first.
                    val intent = Intent(requireContext(), FleetService::class.java)
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("fleet_service_started_start_ride", null)
                    requireActivity().startForegroundService(intent)

                }

                // Before the search opens, a rewarded ad may be preloaded through the activity.
                StartRideViewModel.ViewEffects.ShowSearchScreen -> {
                    (activity as MainActivity).maybeLoadRewardedAd()
                    // If Places is not ready, initialization is retried once. The second check
                    // launches autocomplete only if that retry succeeded; otherwise a failure
                    // event is logged and nothing opens.
                    if (!Places.isInitialized()) {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("places_not_initialized", null)
                        initializePlaces()
                    }

                    if (Places.isInitialized()) {
                        launchPlacesAutoCompleteActivity()
                    } else {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("places_not_launched", null)
                    }
                }

                StartRideViewModel.ViewEffects.ShowLoginScreen -> {
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container, SignInFragment(),
                        true
                    )
                }

                is StartRideViewModel.ViewEffects.ShowSendReceiptScreen -> {
                    // checkNotNull throws if the effect carries no trip. The trip is handed to the
                    // coordinator with the flag set to true.
                    coordinatorViewModel.onTripOptionsScreenRequested(checkNotNull(it.trip), true)
                }

                is StartRideViewModel.ViewEffects.CreateTrip -> {
                    // Trip creation is delegated to the coordinator with the application, the
                    // location, the origin and destination places and the fare from the effect.
                    coordinatorViewModel.createTrip(
                        checkNotNull(activity?.application),
                        it.location,
                        it.originPlace,
                        it.destinationPlace,
                        it.fare
                    )

                }

                StartRideViewModel.ViewEffects.ShowSnackBarForLocationNotAvailable -> {
                    // The Snackbar is anchored to the view passed into onViewCreated, which stays
                    // valid for as long as this collector runs.
                    val snackbar = Snackbar.make(
                        view, R.string.location_permissions_not_available,
                        Snackbar.LENGTH_LONG
                    )

                    // The Settings action is offered only on API 29 and up; on older versions the
                    // Snackbar only informs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        snackbar.setAction(R.string.settings) {
                            viewModel.requestBackgroundLocationPermissions()
                        }
                    }

                    snackbar.show()
                }

                StartRideViewModel.ViewEffects.LaunchLocationSettingsScreen -> {
                    // Uses request code 2, the same code passed to
                    // checkBackgroundLocationPermissionAPI29 in onResume.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
                }

                // The rest serve StartRideScreen, which asks its view model for these checks.
                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Ads

        InAppPurchaseUtil.getInstance()
            .isAdFreeEnabled.combine(InAppPurchaseUtil.getInstance().isMeterProEnabled) { adFree, isMeterPro ->
                binding.startRideAdView.visibility =
                    if (adFree || isMeterPro) View.GONE else View.VISIBLE
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Allow ads?
        val allowAds =
            !InAppPurchaseUtil.getInstance().isMeterProEnabled.value && !InAppPurchaseUtil.getInstance().isAdFreeEnabled.value

        // The ads decision is made in two parts. The combine collector above keeps visibility in
        // step with both purchase flags, but whether an ad is loaded at all depends on the
        // allowAds snapshot taken at view creation. If a purchase becomes active later, the ad
        // view is hidden but not destroyed until onDestroyView.
        binding.startRideAdView.apply {
            if (allowAds) {
                visibility = View.VISIBLE
                val adRequest = AdRequest.Builder().build()
                try {
                    loadAd(adRequest)
                } catch (e: UnsupportedOperationException) {
                    // Loading the ad can fail with UnsupportedOperationException; hide the ad view instead.
                    // All other exceptions should still crash.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    visibility = View.GONE
                }
                // The listener is attached after loadAd is called. Each of its callbacks only logs
                // a matching banner_ad_* analytics event.
                adListener = object : AdListener() {
                    override fun onAdClicked() {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("banner_ad_clicked", null)
                    }

                    override fun onAdClosed() {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("banner_ad_closed", null)
                    }

                    override fun onAdLoaded() {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("banner_ad_loaded", null)
                    }

                    override fun onAdOpened() {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("banner_ad_opened", null)
                    }

                    override fun onAdImpression() {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("banner_ad_impression", null)
                    }
                }
            } else {
                visibility = View.GONE
            }
        }

    }

    /**
     * The tag the base fragment uses to identify this screen.
     */
    override fun getTagString(): String {
        return "start_ride_fragment_tag"
    }

    @SuppressLint("MissingPermission") // The permission is checked
    override fun onResume() {
        super.onResume()
        binding.startRideAdView.resume()
        setUpMenu()

        viewModel.checkIfRideNeedsToRestart(requireContext())
        viewModel.checkIfFleetServiceNeedsToRestart(requireContext())

        // High-accuracy updates with a 50 ms interval; the actual delivery rate is decided by the
        // provider.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,50L).build()

        // Updates are requested only if fine location is granted. Otherwise the activity shows its
        // permissions fragment and no callback is registered.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // While fine location is granted, on API 29 and up the activity also checks
                // background location, using request code 2.
                requireActivity().checkBackgroundLocationPermissionAPI29(2)
            }

            // Callbacks are delivered on the main looper, so onLocationResult runs on the UI
            // thread.
            fusedLocationClient?.requestLocationUpdates(
                request,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } else {
            (activity as MainActivity).showPermissionsFragment()
        }
        FirebaseAnalytics.getInstance(requireContext()).logEvent("start_ride_screen", null)

        // This is called last, after the restart checks and the location request have been issued.
        viewModel.onResume()
    }

    /**
     * Mirrors onResume step by step: pauses the ad, stops location updates with the same callback
     * instance, and removes the provider that setUpMenu added.
     */
    override fun onPause() {
        super.onPause()
        binding.startRideAdView.pause()
        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
        requireActivity().removeMenuProvider(menuProvider)
    }

    /**
     * The collectors end with the view lifecycle before _binding is nulled. The ad view is removed
     * from its parent and destroyed so it does not outlive the view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Detach the ad view from its parent and destroy it.
        binding.startRideAdView.run {
            (parent as ViewGroup?)?.removeView(this)
            destroy()
        }

        mFareAdapter = null
        _binding = null
    }

    /**
     * onCreate recreates both if the fragment is created again.
     */
    override fun onDestroy() {
        super.onDestroy()
        fusedLocationClient = null
        locationCallback = null
    }

    /**
     * Returns null here; the visible title is set from the toolBarTitle flow and by
     * setActionBarTitle.
     */
    override fun getToolBarTitle(): String? {
        return null
    }

    /**
     * The adapter position is forwarded unchanged. The view model decides what the row at that
     * index means.
     */
    override fun onListItemClicked(position: Int) {
        viewModel.onListItemClicked(position)
    }


    private fun setStartRideButton(enabled: Boolean, textResId: Int) {
        binding.startRideFragmentButtonStartRide.isEnabled = enabled
        binding.startRideFragmentButtonStartRide.setText(textResId)
    }

    /**
     * Reuses the toggle group's buttons instead of rebuilding them. A button is inflated only when
     * the list is longer than the number of existing children, and extra children are hidden
     * rather than removed. For example, going from 3 services to 2 hides button 2; a later list of
     * 4 shows button 2 again and inflates one new button.
     */
    private fun onCityInfoEvent(
        fareInfo: List<RideService>,
        selectedRideService: RideService
    ) {
        val rideServiceButton = binding.startRideFragmentToggle
        fareInfo.forEachIndexed { index, it ->
            if (index >= binding.startRideFragmentToggle.childCount) {
                val button =
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.material_button_outlined,
                        binding.startRideFragmentToggle, false
                    ) as Button

                binding.startRideFragmentToggle.addView(button)
            }
            // The selected service is matched by equals against each entry. If nothing matches, no
            // button is checked by this pass.
            val isSelected = it == selectedRideService
            val button = rideServiceButton.getChildAt(index) as Button
            button.tag = it
            if (isSelected) {
                rideServiceButton.check(button.id)
            }
            button.text = it.serviceName
        }

        // Hide any views that are not needed
        for (i in 0 until rideServiceButton.childCount) {
            rideServiceButton.getChildAt(i).apply {
                if (i < fareInfo.size) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
        }
        // The swipe spinner is cleared whenever the service list arrives, even if the isLoading
        // flow has not emitted false yet.
        binding.startRideFragmentSwipeRefreshLayout.isRefreshing = false

    }

    /**
     * Each call is logged. The string is Base64-decoded with the DEFAULT flags, read as UTF-8, and
     * passed as the key to Places with the new Places API enabled, using the application context
     * so no activity is retained.
     */
    private fun initializePlaces() {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("places_initialize", null)
        val apiKey = "QUh9FDP5M7SohRxtV6ToR5t1EGfYQMbZtTZ8l5JiN5lPiodyV7AO"
        val decodedKey = Base64.decode(apiKey.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        Places.initializeWithNewPlacesApiEnabled(requireActivity().applicationContext, String(decodedKey, Charsets.UTF_8))
    }

    /**
     * Opens autocomplete in overlay mode, asking only for ID, DISPLAY_NAME and LOCATION, so the
     * returned Place has only those fields filled in. The result goes to the launcher registered
     * in onAttach.
     */
    private fun launchPlacesAutoCompleteActivity() {
        val fields = listOf(
            Place.Field.ID,
            Place.Field.DISPLAY_NAME,
            Place.Field.LOCATION
        )
        val intent = Autocomplete.IntentBuilder(
            AutocompleteActivityMode.OVERLAY,
            fields
        ).build(requireContext())
        placesActivityResultLauncher.launch(intent)
    }

    /**
     * A new provider object is created on each call and added without a lifecycle owner, which is
     * why onPause must remove it by reference.
     */
    private fun setUpMenu() {
        menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_start_ride_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.fragment_start_ride_trip_estimate) {
                    val fragment = TripEstimateSearchFragment()
                    // Reads the current selected service once. The coroutine runs in the
                    // fragment's lifecycleScope rather than the view's.
                    lifecycleScope.launch {
                        val selectedService = viewModel.selectedRideService.first()

                        // With no selected service or no selected fare, nothing opens, even though
                        // the click is still reported as handled.
                        val selectedFare = selectedService?.selectedFare ?: return@launch

                        // TripEstimateSearchFragment receives the last known location and the
                        // selected fare under these two keys.
                        val bundle = Bundle().apply {
                            putParcelable(
                                "trip_estimate_search_fare_location",
                                viewModel.lastLocation.first()
                            )
                            putParcelable(
                                "trip_estimate_search_fare_argument",
                                selectedFare
                            )
                        }

                        fragment.arguments = bundle

                        NavigationUtils.replaceFragment(
                            requireActivity().supportFragmentManager,
                            R.id.activity_main_container, fragment,
                            true
                        )
                    }
                    return true
                }
                return false
            }

            // Item visibility comes from the cached shouldShowTripEstimate, which the
            // shouldShowTripEstimateSearch collector refreshes before it invalidates the menu.
            override fun onPrepareMenu(menu: Menu) {
                menu.findItem(R.id.fragment_start_ride_trip_estimate).isVisible =
                    shouldShowTripEstimate
            }

        }
        requireActivity().addMenuProvider(menuProvider)
    }

    companion object
}
