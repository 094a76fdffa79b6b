/*
 * Shows the fleet map as a Compose screen and links it to device services that the view model
 * cannot reach itself: fused location, the Places autocomplete picker, the fleet foreground
 * service and fragment navigation. Data flows both ways through FleetMapViewModel. Location fixes
 * and picked dispatch places are pushed into it, and its viewEffects flow is collected to run
 * one-time UI actions. Location work follows the lifecycle, starting in onResume and stopping in
 * onPause. The picker launcher must be registered in onAttach before any effect can launch it.
 */
package midanix.ridemeter.fleet

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Location
import midanix.ridemeter.permissions.checkBackgroundLocationPermissionAPI29
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class FleetMapFragment : MeterBaseFragment(), BackPressed {

  /**
   * Scoped to the activity, so this instance is shared with other fragments of the same activity;
   * here it is used only to switch to the fleet tab.
   */
  private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
    CoordinatorViewModel.Factory(requireActivity().application)
  }

  /**
   * Built lazily on first access from app-wide repository singletons, so it must not be touched
   * before the fragment is attached to an activity.
   */
  internal val viewModel: FleetMapViewModel by viewModels {
    val app = requireActivity().application
    val fleetRepository = FleetRepository.getInstance(app)
    val dataStoreRepository = DataStoreRepository.getInstance(app)
    val profileRepository = ProfileRepository.getInstance(app)
    val realtimeRepo = SupabaseRealtimeRepository.getInstance()
    FleetMapViewModel.Factory(app, fleetRepository, dataStoreRepository, profileRepository, realtimeRepo)
  }
  /**
   * Both are set in onCreate and used in onResume and onPause, which always run after it.
   */
  private lateinit var fusedLocationClient: FusedLocationProviderClient
  private lateinit var locationCallback: LocationCallback

  // Dispatch place picker.
  private lateinit var placesActivityResultLauncher: ActivityResultLauncher<Intent>

  override fun getTagString(): String? = null

  override fun hasFragmentsInBackStack(): Boolean = viewModel.shouldHandleBackStack()

  override fun onBackPressed() = viewModel.onBackPressed()

  override fun clearBackStack() = Unit

  override fun isActionBarEnabled(): Boolean = false

  override fun getToolBarTitle(): String? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Registered in onAttach because activity result launchers must be registered before the
    // fragment reaches STARTED, and registering later throws. The callback ignores results that
    // are not RESULT_OK and intents that carry no place.
    placesActivityResultLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult(),
    ) { result ->
      if (result.resultCode == Activity.RESULT_OK) {
        val place = result.data?.let { Autocomplete.getPlaceFromIntent(it) }
        if (place != null) {
          // ID, DISPLAY_NAME, LOCATION and FORMATTED_ADDRESS are all in the field list requested in
          // launchPlacesAutoCompleteActivity; if any comes back null, checkNotNull throws
          // IllegalStateException instead of building a partial DispatchLocation.
          val latLng = checkNotNull(place.location)
          val address = checkNotNull(place.formattedAddress)
          val placeId = checkNotNull(place.id)
          val placeName = checkNotNull(place.displayName)
          val dataLocation = DispatchLocation(
            address = address,
            place_id = placeId,
            name = placeName,
            dispatch_location = Location(
              lat = latLng.latitude,
              lon = latLng.longitude,
            ),
          )
          viewModel.onDispatchLocationSelected(dataLocation)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initializePlaces()
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
    // The callback removes itself on its first result, so each onResume delivers at most one fix
    // from updates, besides the cached last location.
    locationCallback = object : LocationCallback() {
      override fun onLocationResult(locationResult: LocationResult) {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        viewModel.onLocationResult(locationResult.lastLocation)
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View = ComposeView(requireContext()).apply {
    // Disposes the composition with the view lifecycle rather than the fragment, so a fragment
    // kept on the back stack rebuilds its UI when its view is recreated.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
      AppTheme {
        FleetMapScreen(viewModel = viewModel)
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Collected in the view lifecycle scope, so collection is cancelled in onDestroyView and
    // effects are never handled against a destroyed view.
    viewModel.viewEffects
      .onEach { viewEffect ->
        when (viewEffect) {
          FleetMapViewModel.ViewEffects.GoBack -> requireActivity().onBackPressed()
          is FleetMapViewModel.ViewEffects.ShowNetworkToast -> {
            // The toast text is also used as the analytics event name, so changing that text
            // changes the logged event.
            FirebaseAnalytics.getInstance(requireContext())
              .logEvent(viewEffect.toastText, null)
            Toast.makeText(requireContext(), viewEffect.toastText, Toast.LENGTH_SHORT).show()
          }
          FleetMapViewModel.ViewEffects.NavigateToManageFleetScreen ->
            NavigationUtils.replaceFragment(
              requireActivity().supportFragmentManager,
              R.id.activity_main_container,
              ManageFleetFragment(),
              true,
            )
          FleetMapViewModel.ViewEffects.StartFleetSharing -> {
            // Starts FleetService as a foreground service; the platform then requires the service
            // to call startForeground shortly after starting.
            val intent = Intent(requireContext(), FleetService::class.java)
            FirebaseAnalytics.getInstance(requireContext()).logEvent("fleet_service_started_fleet_map", null)
            requireActivity().startForegroundService(intent)
          }
          FleetMapViewModel.ViewEffects.LaunchSearchForDispatchLocation -> {
            // Retry initializing Places if needed and only launch once it is initialized.
            if (!Places.isInitialized()) {
              FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_initialized", null)
              initializePlaces()
            }
            if (Places.isInitialized()) {
              launchPlacesAutoCompleteActivity()
            } else {
              FirebaseAnalytics.getInstance(requireContext()).logEvent("places_not_launched", null)
            }
          }
          FleetMapViewModel.ViewEffects.NavigateToDispatchHistoryScreen ->
            NavigationUtils.replaceFragment(
              requireActivity().supportFragmentManager,
              R.id.activity_main_container,
              DispatchHistoryFragment(),
              true,
            )
          // Tab switching goes through the shared activity view model rather than the fragment
          // manager.
          FleetMapViewModel.ViewEffects.NavigateToFleetTab ->
            coordinatorViewModel.navigateToFleetTab()
        }
      }
      .launchIn(viewLifecycleOwner.lifecycleScope)
  }

  @SuppressLint("MissingPermission")
  override fun onResume() {
    super.onResume()
    FirebaseAnalytics.getInstance(requireContext()).logEvent("fleet_map_screen", null)
    // 10 * 5L gives a 50 ms interval, but locationCallback removes itself after the first fix, so
    // in effect this asks for one fresh high-accuracy reading per resume.
    val locationRequest = LocationRequest.Builder(
      PRIORITY_HIGH_ACCURACY,
      10 * 5L,
    ).build()
    // The SuppressLint annotation covers the lastLocation and requestLocationUpdates calls, which
    // run only inside this fine-location check.
    if (ContextCompat.checkSelfPermission(
        requireContext(), Manifest.permission.ACCESS_FINE_LOCATION,
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      // Background location permission exists only from Android 10 (Q), so the prompt is skipped
      // on older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Prompt for Background location permission, if needed
        requireActivity().checkBackgroundLocationPermissionAPI29(2)
      }
      // The cached last location, which may be null, reaches the view model before the fresh fix
      // from locationCallback, so onLocationResult can be called twice per resume.
      fusedLocationClient.lastLocation
        .addOnSuccessListener { viewModel.onLocationResult(it) }
      fusedLocationClient.requestLocationUpdates(
        locationRequest,
        locationCallback,
        Looper.getMainLooper(),
      )
    } else {
      (activity as MainActivity).showPermissionsFragment()
    }
    // Runs whether or not permission was granted; onPause stops it, so the start and stop calls
    // stay paired across each resume.
    viewModel.startQueryingLocationUpdates()
  }

  override fun onPause() {
    super.onPause()
    // Undoes both registrations made in onResume so that no location updates or queries run while
    // the screen is not in the foreground.
    fusedLocationClient.removeLocationUpdates(locationCallback)
    viewModel.stopQueryingLocationUpdates()
  }

  private fun launchPlacesAutoCompleteActivity() {
    val fieldList = listOf(
      Place.Field.ID,
      Place.Field.DISPLAY_NAME,
      Place.Field.LOCATION,
      Place.Field.FORMATTED_ADDRESS,
      Place.Field.WEBSITE_URI,
    )
    val intentBuilder =
      Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fieldList)

    // When the map has reported its visible bounds, the search is biased to them, widened by 0.01
    // degrees on each side. For example, bounds from (40.70, -74.02) to (40.75, -73.97) become
    // (40.69, -74.03) to (40.76, -73.96). With no bounds yet, the search has no bias.
    val latlang = viewModel.mapLatLngBounds.value
    if (latlang != null) {
      val place = RectangularBounds.newInstance(
        /* southwest = */
        LatLng(
          latlang.southwest.latitude - 0.01,
          latlang.southwest.longitude - 0.01,
        ),
        /* northeast = */
        LatLng(
          latlang.northeast.latitude + 0.01,
          latlang.northeast.longitude + 0.01,
        ),
      )
      intentBuilder.setLocationBias(place)
    }
    val intent = intentBuilder.build(requireContext())
    // The picked place comes back through the launcher registered in onAttach, which builds a
    // DispatchLocation and hands it to the view model.
    placesActivityResultLauncher.launch(intent)
  }

  private fun initializePlaces() {
    // Decodes a fixed Base64 string and passes the result to Places. It runs from onCreate and
    // again before a search if Places still reports that it is not initialized.
    val bytes = "QUl6YVN5Q1JiaXlrN2UyY3g3ZGlWVTlCeTR6b0ZaV2xXcjhnN3RV".toByteArray(Charsets.UTF_8)
    val decoded = String(Base64.decode(bytes, Base64.DEFAULT), Charsets.UTF_8)
    Places.initializeWithNewPlacesApiEnabled(
      requireActivity().applicationContext,
      decoded,
    )
  }
}
