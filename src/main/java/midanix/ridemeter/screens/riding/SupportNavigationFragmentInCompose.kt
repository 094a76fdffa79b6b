/*
 * Hosts the navigation fragment inside Compose and drives its navigator from view-model state. The
 * fragment's onUpdate callback requests a navigator once and stores it in shared state. Effects
 * keyed on that state then attach the arrival listener, apply audio settings from stored
 * preferences, and push the remaining waypoints as destinations. Arrivals are recorded in the view
 * model and either end guidance or advance to the next stop, and the route effect trims
 * already-reached waypoints from the front of the list before rerouting. On disposal, destinations
 * and guidance are cleared only when shouldClearNavigation is true.
 */
package midanix.ridemeter.screens.riding

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import com.google.android.gms.maps.followMyLocation
import com.google.android.libraries.navigation.ArrivalEvent
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.SupportNavigationFragment
import com.google.android.libraries.navigation.Waypoint
import kotlinx.coroutines.delay
import midanix.ridemeter.R
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.DataStoreRepository

@Composable
fun SupportNavigationFragmentInCompose(
    navigationViewModel: NavigationViewModel,
    shouldClearNavigation: State<Boolean>,
    contentPadding: PaddingValues,
) {
    // This is null until the preferences flow emits, so the audio effect below does nothing before
    // the first value.
    val userPreferences = DataStoreRepository.getInstance()
        .userPreferencesFlow
        .collectAsState(initial = null)
        .value

    // Every effect and callback here shares this value. It stays null until onNavigatorReady fires
    // and is reset to null on disposal when clearing.
    val navigatorInstance = remember { mutableStateOf<Navigator?>(null) }
    val context = LocalContext.current

    // Keyed on Unit, so it runs once. The clear check reads the state at dispose time, not at
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            if (shouldClearNavigation.value) {
                navigatorInstance.value?.clearDestinations()
                navigatorInstance.value?.stopGuidance()
                navigatorInstance.value = null
            }
        }
    }

    // Listen to waypoint arrival events
    val onWaypointArrivalListener = remember {
        // Remembered so that the same instance is the one removed and re-added, which keeps the
        // listener from being registered twice.
        object : Navigator.ArrivalListener {
            override fun onArrival(arrivalEvent: ArrivalEvent) {
                navigationViewModel.addArrivedWaypoint(arrivalEvent.waypoint)
                // Arriving at the final destination stops guidance, while an intermediate arrival
                // moves on to the next waypoint.
                if (arrivalEvent.isFinalDestination) {
                    navigatorInstance.value?.stopGuidance()
                } else {
                    navigatorInstance.value?.continueToNextDestination()
                }
            }
        }
    }

    // Reruns whenever the navigator changes. Removing before adding keeps the attach idempotent,
    // since navigateToPlace also registers this same listener.
    DisposableEffect(navigatorInstance.value) {
        val navigator = navigatorInstance.value
        navigator?.apply {
            removeArrivalListener(onWaypointArrivalListener)
            addArrivalListener(onWaypointArrivalListener)
        }
        onDispose {
            navigator?.removeArrivalListener(onWaypointArrivalListener)
        }
    }

    // Reruns when the navigator or either preference changes, so a navigator that appears after
    // the preferences still receives the settings.
    LaunchedEffect(
        navigatorInstance.value,
        userPreferences?.navigationMuteState,
        userPreferences?.isNavigationBluetoothEnabled
    ) {
        userPreferences?.let {
            val navigationMuteState = it.navigationMuteState
            val isNavigationBluetoothEnabled = it.isNavigationBluetoothEnabled

            // Translate the stored mute state into the navigator's audio guidance flags
            navigatorInstance.value?.setAudioGuidance(
                when (navigationMuteState) {
                    0 -> 0

                    2 -> {
                        if (isNavigationBluetoothEnabled) 10
                        else 2
                    }

                    4 -> {
                        if (isNavigationBluetoothEnabled) 12
                        else 4
                    }

                    else -> 0
                }
            )
        }
    }

    val placeHistoryItems = navigationViewModel.getPlaceHistoryItems()

    // Keyed on the navigator and the place history, so adding or removing a place recomputes the
    // route.
    LaunchedEffect(navigatorInstance.value, placeHistoryItems) {
        val waypointsForNavigation = navigationViewModel.getWaypointsForNavigation()

        // An empty list ends guidance right away, and the null-safe calls make this a no-op when
        // no navigator exists yet.
        if (waypointsForNavigation.isEmpty()) {
            navigatorInstance.value?.clearDestinations()
            navigatorInstance.value?.stopGuidance()
            return@LaunchedEffect
        }

        // Suspends, polling every 100 ms, until the fragment has produced a navigator. If the keys
        // change meanwhile, the effect is cancelled and restarted.
        val navigator = awaitNavigatorInstance { navigatorInstance.value }
        val modifiableList = waypointsForNavigation.toMutableList()

        // Remove waypoints that have already been arrived at
        val arrivedWaypoints = navigationViewModel.arrivedWaypoints
        // Only a leading run of matches is removed, in order. With waypoints [A,B,C] and arrivals
        // [A,B], only C remains; with arrivals [B], nothing is removed because the first entry
        // differs.
        for (arrivedWaypoint in arrivedWaypoints) {
            if (modifiableList.isNotEmpty() &&
                modifiableList[0].placeId == arrivedWaypoint.placeId) {
                modifiableList.removeAt(0)
            } else {
                break
            }
        }

        navigateToPlace(
            onWaypointArrivalListener,
            context,
            navigator,
            modifiableList,
            RoutingOptions()
        )
    }

    val density = LocalDensity.current
    val topPadding = with(density) { contentPadding.calculateTopPadding().toPx() }
    val bottomPadding = with(density) { contentPadding.calculateBottomPadding().toPx() }

    // Rebuilt when the padding or context changes so the fragment view gets current insets.
    // onUpdate can run many times, hence the null check before requesting a navigator.
    val onUpdate: (SupportNavigationFragment) -> Unit = remember(
        topPadding,
        bottomPadding,
        context,
    ) {
        { supportNavigationFragment ->
            // Apply padding to the fragment's view
            supportNavigationFragment.view?.setPadding(
                0,
                topPadding.toInt(),
                0,
                bottomPadding.toInt()
            )

            // Initialize navigator if not already done
            if (navigatorInstance.value == null) {
                // The result comes back asynchronously through onNavigatorReady or onError, and
                // navigatorInstance stays null until then.
                NavigationApi.getNavigator(
                    supportNavigationFragment.activity,
                    object : NavigationApi.NavigatorListener {
                        @SuppressLint("MissingPermission")
                        override fun onNavigatorReady(navigator: Navigator) {
                            // Setting this value triggers the listener, audio and routing effects
                            // above, since they are keyed on it.
                            navigatorInstance.value = navigator

                            // Configure map
                            supportNavigationFragment.getMapAsync { map ->
                                try {
                                    // A NullPointerException thrown during map setup is reported
                                    // instead of crashing the app.
                                    map.followMyLocation(0)
                                    map.uiSettings.isCompassEnabled = false
                                } catch (e: NullPointerException) {
                                    SentryCrashReporter.report(e)
                                }
                            }

                            // Routing options
                            val routingOptions = RoutingOptions()
                            routingOptions.travelMode(0)
                        }

                        // Known codes get descriptive messages. These are only reported and never
                        // toasted, because showUserToast defaults to false.
                        override fun onError(@NavigationApi.ErrorCode errorCode: Int) {
                            when (errorCode) {
                                1 -> displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Your API key is " +
                                        "invalid or not authorized to use the Navigation SDK."
                                )
                                2 -> displayMessage(
                                    context,
                                    "Error loading Navigation SDK: User did not accept " +
                                        "the Navigation Terms of Use."
                                )
                                3 -> displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Network error."
                                )
                                4 -> displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Location permission " +
                                        "is missing."
                                )
                                else -> displayMessage(
                                    context,
                                    "Error loading Navigation SDK: $errorCode"
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    AndroidFragment<SupportNavigationFragment>(
        modifier = Modifier,
        fragmentState = rememberFragmentState(),
        arguments = Bundle.EMPTY,
        onUpdate = onUpdate
    )
}

/**
 * Replaces the navigator's destinations with the given waypoints and starts guidance only when
 * routing returns OK; every other status is reported and shown as a toast. The arrival listener is
 * then re-registered with remove-then-add, so it stays attached exactly once.
 */
@SuppressLint("MissingPermission")
private fun navigateToPlace(
    listener: Navigator.ArrivalListener,
    context: Context,
    navigator: Navigator,
    locations: List<Waypoint>,
    routingOptions: RoutingOptions
) {
    val pendingRoute = navigator.setDestinations(locations, routingOptions)
    // setDestinations may return null, in which case no result listener is set and guidance is not
    // started here.
    pendingRoute?.setOnResultListener { code ->
        when (code) {
            Navigator.RouteStatus.OK -> {
                navigator.startGuidance()
                navigator.timeAndDistanceList
            }

            // Each failure status maps to its own string resource. Any unrecognised code is
            // appended to a generic error message.
            Navigator.RouteStatus.NO_ROUTE_FOUND ->
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_no_route_found),
                    true
                )

            Navigator.RouteStatus.NETWORK_ERROR ->
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_network_error),
                    true
                )

            Navigator.RouteStatus.ROUTE_CANCELED ->
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_route_canceled),
                    true
                )

            else ->
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation) + code,
                    true
                )
        }
    }

    navigator.removeArrivalListener(listener)
    navigator.addArrivalListener(listener)
}

// Helper function to await navigator instance
suspend fun awaitNavigatorInstance(getNavigator: () -> Navigator?): Navigator {
    // Polls the supplier every 100 ms and returns the first non-null result. The loop ends only by
    // returning or by coroutine cancellation, which delay honours.
    while (true) {
        val navigator = getNavigator()
        if (navigator != null) {
            return navigator
        }
        // Wait a bit before checking again
        delay(100)
    }
}

/**
 * Every message is sent to the crash reporter wrapped in an Exception. The toast is shown only
 * when showUserToast is true.
 */
private fun displayMessage(context: Context, message: String, showUserToast: Boolean = false) {
    SentryCrashReporter.report(Exception(message))
    if (showUserToast) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
