/*
 * Renders the ride map: a Google Map with markers for the start and each waypoint, the planned
 * route split into traffic-colored segments, and the rider's recorded track in the theme's primary
 * color. Several effects steer the camera, all gated on isMapReady, which turns true only in
 * onMapLoaded. One centers on initialLocation, one runs a single animated pan that the caller
 * requests through shouldPanToCurrentLocation, and one fits the camera over track and route, but
 * only while hasUserPanned is false. A gesture watcher sets hasUserPanned, and a completed
 * requested pan clears it so the auto-fit resumes.
 */
package midanix.ridemeter.screens.riding

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import kotlinx.coroutines.launch
import kotlin.math.abs
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.checkSinglePermission
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.PlaceHistoryItem

@SuppressLint("MissingPermission")
@Composable
fun RidingGoogleMap(
    initialLocation: Location?,
    startLocation: LatLng? = null,
    waypoints: List<PlaceHistoryItem>,
    locationList: List<LatLng>,
    route: ApiService.RouteData?,
    padding: PaddingValues,
    shouldPanToCurrentLocation: MutableState<Boolean>? = null,
) {
    val coroutineScope = rememberCoroutineScope()
    // rememberSaveable with the library Saver keeps the camera position across configuration
    // changes instead of resetting it.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState()
    }
    val darkTheme = isSystemInDarkTheme()
    // Starts false and flips only once the map reports it has loaded; the camera effects take it
    // as a key, so they rerun at that moment.
    val isMapReady = remember { mutableStateOf(false) }
    val hasUserPanned = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Either fine or coarse permission is enough to show the location dot; the check is redone on
    // every recomposition.
    val isLocationEnabled = ctx.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            ctx.checkSinglePermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    // When location changes, update the camera position, but only if the map is ready
    LaunchedEffect(initialLocation, isMapReady.value) {
        if (initialLocation != null && isMapReady.value) {
            // Assigning position jumps instantly at zoom 15, unlike the animated moves below.
            cameraPositionState.position = CameraPosition.fromLatLngZoom(
                LatLng(initialLocation.lat, initialLocation.lon), 15f
            )
        }
    }
    // Keyed on whether the list is empty rather than on the list itself, so new track points alone
    // do not restart this effect.
    LaunchedEffect(shouldPanToCurrentLocation?.value, isMapReady.value, locationList.isNotEmpty()) {
        if (shouldPanToCurrentLocation != null && shouldPanToCurrentLocation.value && isMapReady.value && locationList.isNotEmpty()) {
            // The first element of locationList is treated as the current location here and in the
            // small-area fit below.
            val currentLocation = locationList.first()
            try {
                cameraPositionState.animate(
                    update = CameraUpdateFactory.newLatLngZoom(currentLocation, 15f),
                    durationMs = 1000,
                )
                // Clearing this re-enables the auto-fit effect, which takes hasUserPanned as a key
                // and so runs again.
                hasUserPanned.value = false // Reset so future updates to current location work
                // The flag is cleared only after the animation succeeds. If the map is not ready,
                // there are no points, or the animation fails, it stays true; the effect runs
                // again once the map is ready and has points.
                shouldPanToCurrentLocation.value = false // Reset flag after panning
            } catch (e: Exception) {
                SentryLogger.e("Failed to animate to current location: ${e.message}")
            }
        }
    }

    // Google Map theming
    val googleMapOptions = if (darkTheme) {
        // In dark theme a night style is loaded from a raw resource; null keeps the default map
        // style.
        MapStyleOptions.loadRawResourceStyle(ctx, R.raw.night_google_maps)
    } else {
        null
    }
    val properties = MapProperties(
        isMyLocationEnabled = isLocationEnabled, // for the "current" location dot
        mapStyleOptions = googleMapOptions,
    )
    val uiSettings = MapUiSettings(
        myLocationButtonEnabled = false,
        zoomControlsEnabled = false,
    )

    // Set up Google Map API content within this component
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        properties = properties,
        cameraPositionState = cameraPositionState,
        uiSettings = uiSettings,
        contentPadding = padding,
        onMyLocationButtonClick = {
            hasUserPanned.value = false // Reset so future updates to current location work
            true // Return true to indicate we handled the click
        },
        onMapLoaded = {
            SentryLogger.d("RidingGoogleMap: Map ready")
            isMapReady.value = true
        },
    ) {
        if (startLocation != null) {
            // Keyed on the coordinate, so a new start point gets a fresh MarkerState rather than
            // the old one.
            val startLocationMarkerState = remember(startLocation) { MarkerState(position = startLocation) }
            Marker(
                state = startLocationMarkerState,
                title = stringResource(R.string.start),
            )
        }

        for (waypointLocation in waypoints) {
            val waypointLatLng = LatLng(waypointLocation.coordinate.latitude, waypointLocation.coordinate.longitude)
            // remember here is keyed on the coordinate, so when the waypoint at a given list
            // position changes, its marker state is rebuilt at the new place.
            val waypointLocationMarkerState = remember(waypointLatLng) { MarkerState(position = waypointLatLng) }
            Marker(
                state = waypointLocationMarkerState,
                title = stringResource(R.string.waypoint),
            )
        }

        if (route != null) {
            // Only the first leg's speed intervals are used. When they are null, no route line is
            // drawn at all, only the ride track.
            val trafficSegments = route.legs.firstOrNull()?.travelAdvisory?.speedReadingIntervals
            // The decoded point list is what the interval indices below point into.
            val polyline = PolyUtil.decode(route.polyline.encodedPolyline)

            // Each interval becomes its own polyline, colored by its speed label.
            trafficSegments?.forEach { segment ->
                val polylineColor: Int = when (segment.speed) {
                    "NORMAL" -> {
                        AndroidColor.parseColor("#009688")
                    }

                    "SLOW" -> {
                        AndroidColor.parseColor("#FFC107")
                    }

                    "TRAFFIC_JAM" -> {
                        AndroidColor.parseColor("#F44336")
                    }

                    else -> {
                        // Any speed label other than the three known ones is drawn in black.
                        AndroidColor.BLACK // Fallback color
                    }
                }

                // subList's end is exclusive, hence the +1: an interval 3..7 gives subList(3, 8),
                // points 3 through 7, so neighbouring segments share their boundary point and the
                // line has no gaps.
                Polyline(
                    points = polyline.subList(segment.startPolylinePointIndex, segment.endPolylinePointIndex + 1),
                    color = Color(color = polylineColor),
                    width = 12f,
                )
            }
        }

        Polyline(
            locationList,
            color = MaterialTheme.colorScheme.primary,
            width = 12f,
        )
    }
    // Track user gestures to know if user has panned the map
    LaunchedEffect(cameraPositionState.cameraMoveStartedReason) {
        // Any gesture-started move marks the map as panned, which stops the auto-fit until a
        // requested pan or the location-button handler clears the flag.
        if (cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
            hasUserPanned.value = true
        }
    }
    LaunchedEffect(locationList, hasUserPanned.value, route, isMapReady.value) {
        // With no route this decodes an empty string to an empty list, so only the track sets the
        // bounds.
        val decodedPath = PolyUtil.decode(route?.polyline?.encodedPolyline ?: "")
        // Only adjust camera if user has not panned AND map is ready
        if (!hasUserPanned.value && locationList.isNotEmpty() && isMapReady.value) {
            // Launched in the composition's scope rather than the effect's, so a running animation
            // is not cancelled when the keys change and the effect restarts.
            coroutineScope.launch {
                try {
                    val boundsBuilder = LatLngBounds.builder()
                    locationList.forEach { boundsBuilder.include(it) }
                    decodedPath.forEach { boundsBuilder.include(it) }
                    // build() needs at least one included point, which the non-empty locationList
                    // check guarantees.
                    val bounds = boundsBuilder.build()
                    val northeast = bounds.northeast
                    val southwest = bounds.southwest
                    val latDiff = abs(northeast.latitude - southwest.latitude)
                    val lonDiff = abs(northeast.longitude - southwest.longitude)
                    // Example: track points 0.0003° apart in latitude and 0.0002° in longitude
                    // count as tiny, so the camera zooms to 15 on the first point instead of
                    // fitting a box that small.
                    val isTiny = latDiff < 0.0005 && lonDiff < 0.0005
                    if (isTiny) {
                        SentryLogger.d("RidingGoogleMap: About to call CameraUpdateFactory.newLatLngZoom(lat, lng, 15f)")
                        cameraPositionState.animate(
                            update = CameraUpdateFactory.newLatLngZoom(locationList.first(), 15f),
                            durationMs = 1000,
                        )
                    } else {
                        SentryLogger.d("RidingGoogleMap: About to call CameraUpdateFactory.newLatLngBounds(bounds, padding=100)")
                        // This bounds form needs the map already laid out, which the isMapReady
                        // gate covers; 100 is the pixel padding around the box.
                        cameraPositionState.animate(
                            update = CameraUpdateFactory.newLatLngBounds(bounds, 100),
                            durationMs = 1000,
                        )
                    }
                } catch (e: Exception) {
                    // The exception text, when present, is logged before a fixed marker message.
                    e.message?.let { SentryLogger.e(it) }
                    SentryLogger.e("RidingGoogleMap: CameraUpdateFactory failed")
                }
            }
        }
    }
}
