/*
 * Hosts the pickup step of an incoming dispatch: a Navigation SDK map view with a Compose screen
 * over it, driven by one-shot view effects from PickingUpViewModel. The "dispatch" argument feeds
 * both the view model factory and the Compose screen. Effects either route to the dispatch
 * location in the in-app navigator or an external app, apply audio preferences, or clear guidance
 * and ask the activity-scoped CoordinatorViewModel to start the ride service. The navigator
 * arrives asynchronously after onCreate, so every use of it must tolerate it still being null.
 * Each resume logs an analytics event and passes the last known location to the view model.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.followMyLocation
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.Navigator.RouteStatus
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.Waypoint
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentPickupNavigationBinding
import midanix.ridemeter.dispatch.PickingUpViewModel
import midanix.ridemeter.dispatch.PickingUpViewModel.ViewEffects
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.permissions.checkSinglePermission
import midanix.ridemeter.preferences.NavigationApp
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.ui.theme.AppTheme

class PickingUpFragment : MeterBaseFragment() {


  override fun getTagString(): String = "PickingUpFragment"

  override fun getToolBarTitle(): String? {
    return null
  }
  private var _binding: FragmentPickupNavigationBinding? = null

  /**
   * Throws NullPointerException if read before onCreateView assigns _binding.
   */
  private val binding get() = _binding!!

  /**
   * Stays null until onNavigatorReady runs, so removeNavigation and setAudioFlags silently skip
   * work before then.
   */
  private var mNavigator: Navigator? = null
  /**
   * Both lateinit fields are assigned in onCreate; onResume reads fusedLocationClient, which is
   * safe only because onCreate always runs first.
   */
  private lateinit var fusedLocationClient: FusedLocationProviderClient
  private lateinit var locationCallback: LocationCallback

  /**
   * Built lazily on first access; checkNotNull throws IllegalStateException if the fragment was
   * created without a "dispatch" parcelable argument.
   */
  private val viewModel: PickingUpViewModel by viewModels {
    PickingUpViewModel.Factory(requireActivity().application, checkNotNull(arguments?.getParcelable<Dispatch>("dispatch")))
  }

  /**
   * Scoped to the activity, so the same instance is shared with other fragments of that activity
   * rather than recreated here.
   */
  private val coordinatorViewModel by activityViewModels<CoordinatorViewModel> { CoordinatorViewModel.Factory(requireActivity().application) }

  override fun isActionBarEnabled(): Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
    locationCallback = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        // The callback unregisters itself on its first result, so it delivers at most one location
        // to the view model per registration.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        viewModel.onLocationResult(result.lastLocation)
      }
    }

    // Initialize the SDK
    NavigationApi.getNavigator(
      activity,
      object : NavigationApi.NavigatorListener {
        /**
         * Sets up the navigation UI when the navigator is ready for use.
         */
        @SuppressLint("MissingPermission")
        override fun onNavigatorReady(navigator: Navigator) {
          // mNavigator is assigned before notifying the view model, so any effect emitted in
          // response to onNavigationReady finds a non-null navigator.
          mNavigator = navigator
          viewModel.onNavigationReady()
          RoutingOptions().travelMode(0)
        }

        /**
         * Handles errors from the Navigation SDK.
         * @param errorCode The error code returned by the navigator.
         */
        override fun onError(@NavigationApi.ErrorCode errorCode: Int) {
          // Each known error code gets its own text, and unknown codes append the raw number.
          // These calls use the default shouldShowToDriver of false, so displayMessage neither
          // shows nor logs them.
          when (errorCode) {
            NavigationApi.ErrorCode.NOT_AUTHORIZED -> {
              displayMessage(
                "Error loading Navigation SDK: " +
                    "Your API key is invalid or not authorized to use the " +
                    "Navigation SDK.",
              )
            }
            NavigationApi.ErrorCode.TERMS_NOT_ACCEPTED -> {
              displayMessage(
                "Error loading Navigation SDK: User did not accept " +
                    "the Navigation Terms of Use.",
              )
            }
            NavigationApi.ErrorCode.NETWORK_ERROR -> {
              displayMessage(
                "Error loading Navigation SDK: Network error.",
              )
            }
            NavigationApi.ErrorCode.LOCATION_PERMISSION_MISSING -> {
              displayMessage(
                "Error loading Navigation SDK: Location permission " +
                    "is missing.",
              )
            }
            else -> displayMessage("Error loading Navigation SDK: $errorCode")
          }
        }
      },
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentPickupNavigationBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The navigation view needs the fragment lifecycle forwarded to it, starting with onCreate
    // here; the overrides below forward start, resume, pause, stop, destroy, configuration and
    // saved-state events.
    binding.fragmentPickupNavigationView.onCreate(savedInstanceState)

    binding.fragmentPickupNavigationView.getMapAsync {
      it.uiSettings.isCompassEnabled = false
    }

    // The map's bottom padding tracks the sheet height, so map content and controls stay above the
    // Compose sheet. Collection stops when the view lifecycle ends.
    viewModel.bottomSheetHeight
      .onEach { binding.fragmentPickupNavigationView.setPadding(0, 0, 0, it) }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // The Compose screen receives the same "dispatch" argument that the view model was constructed
    // with.
    binding.dispatchComposeNotificationViewContainer.setContent {
      AppTheme {
        PickingUpScreen(viewModel, checkNotNull(arguments?.getParcelable<Dispatch>("dispatch")))
      }
    }

    // Effects are collected in the view lifecycle scope, so this fragment handles nothing emitted
    // while it has no view.
    viewModel.viewEffects.onEach { viewEffects ->
      when (viewEffects) {
        is ViewEffects.SetUpAudio -> setAudioFlags(viewEffects.userPrefs)
        is ViewEffects.SetRouteToNavigationApp -> {
          // The in-app navigator routes by place_id, while the external apps receive the nested
          // coordinates.
          val loc = viewEffects.dispatch.dispatch_location
          when (viewEffects.navigationApp) {
            NavigationApp.METER -> navigateToPlace(loc.place_id, RoutingOptions())
            NavigationApp.GOOGLE_MAPS -> {
              try {
                // The map switches to following the device before the external app opens, so it
                // shows the driver's position on return.
                setUpViewForThirdPartyNav()
                // For example, lat 40.1 and lon -3.2 give "google.navigation:q=40.1,-3.2". With
                // the package pinned, a missing Maps app throws ActivityNotFoundException; the
                // fallback opens its store page, and if that also fails a long toast shows the
                // exception message.
                val gmmIntentUri = Uri.parse("google.navigation:q=${loc.dispatch_location.lat},${loc.dispatch_location.lon}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
              } catch (e: ActivityNotFoundException) {
                try {
                  val unrestrictedIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.maps"),
                  )
                  startActivity(unrestrictedIntent)
                } catch (innerEx: ActivityNotFoundException) {
                  Toast.makeText(activity, innerEx.localizedMessage, Toast.LENGTH_LONG).show()
                }
              }
            }
            NavigationApp.WAZE -> {
              try {
                setUpViewForThirdPartyNav()
                // Unlike the Maps intent, this one has no package set, so any app that handles the
                // waze scheme can open it. The store fallback applies only when nothing resolves
                // the intent.
                val gmmIntentUri = Uri.parse("waze://?ll=${loc.dispatch_location.lat},${loc.dispatch_location.lon}&navigate=yes")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
              } catch (ex: ActivityNotFoundException) {
                try {
                  val unrestrictedIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"))
                  startActivity(unrestrictedIntent)
                } catch (innerEx: ActivityNotFoundException) {
                  Toast.makeText(activity, innerEx.localizedMessage, Toast.LENGTH_LONG).show()
                }
              }
            }
            else -> {
            }
          }
        }
        is ViewEffects.StartMeter -> {
          // Guidance is cleared before the ride service starts, so in-app turn-by-turn does not
          // keep running during the ride. The service gets no location, only the dispatch and the
          // navigation-used flag.
          removeNavigation()
          coordinatorViewModel.startRideService(
            rideService = viewEffects.selectedRideService,
            location = null,
            dispatch = viewEffects.dispatch,
            wasNavigationUsed = viewEffects.didUseNavigation,
          )
        }
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  private fun removeNavigation() {
    // This is a no-op when the navigator is not ready yet.
    mNavigator?.run {
      clearDestinations()
      stopGuidance()
    }
  }

  private fun setUpViewForThirdPartyNav() {
    binding.fragmentPickupNavigationView.getMapAsync {
      // Fine location permission is checked when the map callback runs. Without it, the camera is
      // left as it was.
      if (requireContext().checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        // Camera perspective value 1
        it.followMyLocation(1)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    binding.fragmentPickupNavigationView.onStart()
  }

  override fun onResume() {
    super.onResume()
    binding.fragmentPickupNavigationView.onResume()
    // The event is logged on every resume, not only the first display.
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    mFirebaseAnalytics.logEvent("incoming_dispatch_screen", null)

    // On each resume, the last cached location is forwarded. The Task can succeed with a null
    // location when none is cached. Without permission, the host is cast to MainActivity, which
    // throws ClassCastException under any other activity.
    if (ContextCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.ACCESS_FINE_LOCATION,
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      val locationResult = fusedLocationClient.lastLocation
      locationResult.addOnSuccessListener { location ->
        viewModel.onLocationResult(location)
      }
    } else {
      (activity as MainActivity).showPermissionsFragment()
    }
  }

  override fun onPause() {
    super.onPause()
    binding.fragmentPickupNavigationView.onPause()
  }

  override fun onStop() {
    super.onStop()
    binding.fragmentPickupNavigationView.onStop()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The navigation view is destroyed together with the fragment's view, matching its onCreate in
    // onViewCreated.
    binding.fragmentPickupNavigationView.onDestroy()
  }

  override fun onConfigurationChanged(config: Configuration) {
    super.onConfigurationChanged(config)
    binding.fragmentPickupNavigationView.onConfigurationChanged(config)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    binding.fragmentPickupNavigationView.onSaveInstanceState(outState)
  }

  /**
   * Only when shouldShowToDriver is true is the message logged as a "navigation_error" analytics
   * event with a "message" parameter and shown as a short toast; otherwise it is dropped.
   */
  private fun displayMessage(message: String, shouldShowToDriver: Boolean = false) {
    if (shouldShowToDriver) {
      val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
      val b = Bundle()
      b.putString("message", message)
      mFirebaseAnalytics.logEvent("navigation_error", b)

      Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Navigates to the place with the given place ID.
   */
  private fun navigateToPlace(placeId: String, travelMode: RoutingOptions) {
    // An unsupported place ID reports the error and returns before the navigator is touched.
    val waypoint: Waypoint = try {
      Waypoint.builder().setPlaceIdString(placeId).build()
    } catch (e: Waypoint.UnsupportedPlaceIdException) {
      displayMessage("Error starting navigation: Place ID is not supported.")
      return
    }
    // setDestination returns a pending route; the safe call skips registering the listener when it
    // is null.
    val pendingRoute = mNavigator!!.setDestination(waypoint, travelMode)
    // Set an action to perform when a route is determined to the destination
    pendingRoute?.setOnResultListener { code ->
      when (code) {
        // Guidance starts only on OK. Each other status shows a localized message to the driver,
        // and unrecognized statuses append the status to the generic error text.
        RouteStatus.OK ->
          // Start turn-by-turn guidance along the current route.
          mNavigator?.startGuidance()
        RouteStatus.NO_ROUTE_FOUND -> displayMessage(getString(R.string.error_starting_navigation_no_route_found), true)
        RouteStatus.NETWORK_ERROR -> displayMessage(getString(R.string.error_starting_navigation_network_error), true)
        RouteStatus.ROUTE_CANCELED -> displayMessage(getString(R.string.error_starting_navigation_route_canceled), true)
        else -> displayMessage(getString(R.string.error_starting_navigation) + code, true)
      }
    }
  }

  private fun setAudioFlags(userPreferences: UserPreferences) {
    val volumeFlag = userPreferences.navigationMuteState
    val useBluetooth = userPreferences.isNavigationBluetoothEnabled
    // Returning here when the navigator is not ready means the preference is skipped rather than
    // queued.
    val navigator = mNavigator ?: return
    // Audio guidance flags; the Bluetooth variants add 8 to the base value
    navigator.setAudioGuidance(
      when (volumeFlag) {
        // For example, mute state 4 with Bluetooth enabled gives 12, and state 2 without Bluetooth
        // gives 2. Any other mute state gives 0 whatever the Bluetooth setting.
        2 -> if (useBluetooth) 10 else 2
        4 -> if (useBluetooth) 12 else 4
        else -> 0
      },
    )
  }
}
