/*
 * Hosts the navigation fragment inside Compose and drives it from the riding view model. The
 * composable keeps the Navigator in a remembered holder that starts null. The fragment's update
 * callback requests the navigator and fills the holder when it is ready. Two launched effects read
 * the holder: one reapplies audio guidance when the navigator or the mute and Bluetooth
 * preferences change, and the other collects view effects to stop guidance or route to a place.
 * Routing waits for the navigator by polling, then sets a place-ID waypoint as the destination and
 * starts guidance once the route status is OK.
 */
package midanix.ridemeter.container_views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState

import com.google.android.gms.maps.CameraPerspective
import com.google.android.gms.maps.followMyLocation
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.SupportNavigationFragment
import com.google.android.libraries.navigation.Waypoint
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.delay

import midanix.ridemeter.R
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.riding.RidingViewModel
import midanix.ridemeter.riding.RidingViewModel.NavigationViewEffects

@Composable
fun SupportNavigationFragmentInCompose(
    viewModel: RidingViewModel,
    contentPadding: PaddingValues
) {
    // Preferences are null until the flow first emits, because of the null initial value, and
    // while null the audio effect below does nothing.
    val userPreferences = DataStoreRepository.getInstance().userPreferencesFlow.collectAsState(initial = null).value
    // This holder survives recomposition. It is written only from onNavigatorReady and is read by
    // both effects and by the null check in onUpdate.
    val mNavigatorRef = remember { mutableStateOf<Navigator?>(null) }
    // Set when the last navigator request ended in onError, cleared when a navigator arrives.
    val mNavigatorFailed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The effect restarts whenever any key changes, so guidance is set again once the navigator
    // arrives. A run with no navigator yet does nothing, because of the safe call.
    LaunchedEffect(mNavigatorRef.value, userPreferences?.navigationMuteState, userPreferences?.isNavigationBluetoothEnabled) {
        // Set audio guidance after the navigator is initialized.
        userPreferences?.let {
            with(it.navigationMuteState) {
                val bluetoothEnabled = it.isNavigationBluetoothEnabled
                mNavigatorRef.value?.setAudioGuidance(
                    when (this) {
                        0 -> Navigator.AudioGuidance.SILENT
                        2 -> if (bluetoothEnabled) Navigator.AudioGuidance.VOICE_ALERTS_ONLY or Navigator.AudioGuidance.BLUETOOTH_AUDIO else Navigator.AudioGuidance.VOICE_ALERTS_ONLY
                        4 -> if (bluetoothEnabled) Navigator.AudioGuidance.VOICE_ALERTS_AND_GUIDANCE or Navigator.AudioGuidance.BLUETOOTH_AUDIO else Navigator.AudioGuidance.VOICE_ALERTS_AND_GUIDANCE
                        else -> Navigator.AudioGuidance.SILENT
                    }
                )
            }
        }
    }

    // With a Unit key this collector starts once per composition lifetime and is cancelled when
    // the composable leaves composition.
    LaunchedEffect(Unit) {
        viewModel.navigationViewEffects.collect {
            when (it) {
                NavigationViewEffects.StopNavigating -> {
                    // If the navigator has not been set yet, both calls are skipped and stopping
                    // has no effect.
                    mNavigatorRef.value?.clearDestinations()
                    mNavigatorRef.value?.stopGuidance()
                }
                is NavigationViewEffects.StartInAppNavigation -> {
                    // Collection suspends here until the navigator exists or its load fails, so
                    // later view effects wait behind this one.
                    val navigator = try {
                        awaitNavigatorInstance {
                            check(!mNavigatorFailed.value) { "Navigator failed to load" }
                            mNavigatorRef.value
                        }
                    } catch (e: IllegalStateException) {
                        null
                    }
                    navigator?.let { nav -> navigateToPlace(context, nav, it.placeId, RoutingOptions(), viewModel) }
                }
            }
        }
    }
    val density = LocalDensity.current
    // View padding is set in pixels, so the dp insets are converted with the current density and
    // truncated by toInt when applied.
    val topPadding = with(density) { contentPadding.calculateTopPadding().toPx() }
    val bottomPadding = with(density) { contentPadding.calculateBottomPadding().toPx() }


    AndroidFragment<SupportNavigationFragment>(
        modifier = Modifier,
        fragmentState = rememberFragmentState(),
        arguments = Bundle.EMPTY,
        onUpdate = { fragment ->
            // Keep the map clear of the content padding.
            fragment.view?.setPadding(0, topPadding.toInt(), 0, bottomPadding.toInt())
            if (mNavigatorRef.value == null) {
                // The request is asynchronous. The listener later receives either onNavigatorReady
                // or onError, and the null check above prevents a new request once a navigator is
                // stored.
                NavigationApi.getNavigator(fragment.activity, object : NavigationApi.NavigatorListener {
                    @SuppressLint("MissingPermission")
                    override fun onNavigatorReady(navigator: Navigator) {
                        // Keep a reference to the Navigator (used to configure and start nav)
                        mNavigatorRef.value = navigator
                        mNavigatorFailed.value = false

                        // Follow the device location with a tilted camera and hide the compass
                        fragment.getMapAsync {
                            // Only a NullPointerException from the map calls is caught. It is
                            // reported to Crashlytics instead of crashing the map callback.
                            try {
                                it.followMyLocation(
                                    CameraPerspective.TILTED)
                                it.uiSettings.isCompassEnabled = false
                            } catch (exception: NullPointerException) {
                                FirebaseCrashlytics.getInstance().recordException(exception)
                            }
                        }

                        // Set the travel mode.
                        val routingOptions = RoutingOptions()
                        routingOptions.travelMode(RoutingOptions.TravelMode.DRIVING)
                    }

                    // Known codes map to fixed texts, and any other code puts its raw number in
                    // the message. All of them call displayMessage with the default flag.
                    override fun onError(@NavigationApi.ErrorCode errorCode: Int) {
                        mNavigatorFailed.value = true
                        when (errorCode) {
                            NavigationApi.ErrorCode.NOT_AUTHORIZED -> {
                                displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Your API key is " +
                                            "invalid or not authorized to use the " +
                                            "Navigation SDK."
                                )
                            }

                            NavigationApi.ErrorCode.TERMS_NOT_ACCEPTED -> {
                                displayMessage(
                                    context,
                                    "Error loading Navigation SDK: User did not accept " +
                                            "the Navigation Terms of Use."
                                )
                            }

                            NavigationApi.ErrorCode.NETWORK_ERROR -> {
                                displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Network error."
                                )
                            }

                            NavigationApi.ErrorCode.LOCATION_PERMISSION_MISSING -> {
                                displayMessage(
                                    context,
                                    "Error loading Navigation SDK: Location " + "permission is missing."
                                )
                            }

                            else -> {
                                displayMessage(
                                    context,
                                    "Error loading Navigation SDK: $errorCode"
                                )
                            }
                        }
                    }
                })
            }
        }
    )

}

/**
 * Builds a waypoint from the place ID, asks the navigator for a route to it, and handles the route
 * status in a listener that runs later.
 */
private fun navigateToPlace(context: Context, navigator: Navigator, placeId: String, routingOptions: RoutingOptions, viewModel: RidingViewModel) {
    val waypoint = try {
        Waypoint.builder()
            .setPlaceIdString(placeId)
            .build()
    } catch (e: Waypoint.UnsupportedPlaceIdException) {
        displayMessage(context, "Error starting navigation: Place ID is not supported.")
        // Leaves without setting any destination when the place ID cannot be turned into a
        // waypoint.
        return
    }

    // If setDestination returns null, the safe call skips the listener, and no guidance or message
    // follows.
    val pendingRoute = navigator.setDestination(waypoint, routingOptions)
    pendingRoute?.setOnResultListener { code: Navigator.RouteStatus? ->
        when (code) {
            Navigator.RouteStatus.OK -> {
                // setDestination succeeded, start navigation
                navigator.startGuidance()
                // The view model is told that guidance was used only after an OK status, once
                // guidance has started.
                viewModel.onGuidanceUsed()
            }

            Navigator.RouteStatus.NO_ROUTE_FOUND -> {
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_no_route_found),
                    true /* show on the driver's screen */
                )
            }

            Navigator.RouteStatus.NETWORK_ERROR -> {
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_network_error),
                    true /* show on the driver's screen */
                )
            }

            Navigator.RouteStatus.ROUTE_CANCELED -> {
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation_route_canceled),
                    true /* show on the driver's screen */
                )
            }

            else -> {
                // The unhandled status is appended to the text, so a null status shows as the word
                // null.
                displayMessage(
                    context,
                    context.getString(R.string.error_starting_navigation) + code,
                    true /* show on the driver's screen */
                )
            }
        }
    }
}


/**
 * Polls the supplier every 100 ms with no timeout and returns the first non-null result. For
 * example, with a navigator ready at 250 ms, checks run at 0, 100, 200 and 300 ms, and the
 * function returns at about 300 ms. Because delay suspends, cancelling the caller ends the wait.
 */
suspend fun awaitNavigatorInstance(getNavigator: () -> Navigator?): Navigator {
    var instance = getNavigator.invoke()
    while (instance == null) {
        delay(100)
        instance = getNavigator.invoke()
    }
    return instance
}


private fun displayMessage(
    context: Context,
    message: String,
    shouldShowToDriver: Boolean = false
) {

    // In a production application, ensure any messages are dismissable or do not cover the full
    // screen by a transient event, such as Toast, Dialog, or Snackbar.
    if (shouldShowToDriver) {
        // Only messages flagged for the driver are shown, as a short Toast. With the flag false
        // nothing is displayed.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
