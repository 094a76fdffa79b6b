/*
 * Draws a ride on a Google Map in Compose: start and end markers, the planned route split into
 * traffic-colored segments, and the recorded track as a blue line. The camera position survives
 * recreation through its saver. It is centered once on the initial location, then refitted to the
 * track and route whenever they change, until a map gesture sets hasUserPanned. The my-location
 * button clears that flag so refitting resumes. Dark theme switches in a night map style.
 */
package midanix.ridemeter.riding

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Location

/**
 * The lint check is suppressed because the map's my-location layer is enabled without any
 * permission check here, so location permission is assumed to be granted already.
 */
@SuppressLint("MissingPermission")
@Composable
fun RidingGoogleMap(
    location: Location?,
    destinationPlace: ApiService.Place?,
    locationList: List<LatLng>,
    route: ApiService.RouteData?,
    padding: PaddingValues,
) {
    val coroutineScope = rememberCoroutineScope()
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) { CameraPositionState() }
    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    var hasUserPanned by remember { mutableStateOf(false) }
    val polyColor = remember {
        context.getColor(R.color.polyline_blue)
    }

    // Keyed on Unit, so this runs once when the map enters composition; a null location at that
    // moment means no initial zoom, and later locations never recenter the camera here.
    LaunchedEffect(Unit) {
        if (location != null) {
            cameraPositionState.position = CameraPosition.fromLatLngZoom(
                LatLng(location.lat, location.lon),
                15f,
            )
        }
    }

    // A null style leaves the default map look in light theme.
    val mapStyleOptions = when {
        isDarkTheme -> MapStyleOptions.loadRawResourceStyle(context, R.raw.night_google_maps)
        else -> null
    }

    // Returning true from the my-location click consumes the event, so the map skips its default
    // recentering; clearing hasUserPanned lets the fit-to-bounds effect below take over instead.
    GoogleMap(
        Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = MapProperties(
            isMyLocationEnabled = true,
            mapStyleOptions = mapStyleOptions,
        ),
        uiSettings = MapUiSettings(
            zoomControlsEnabled = false,
            myLocationButtonEnabled = true,
        ),
        onMyLocationButtonClick = {
            hasUserPanned =
                false
            true
        },
        contentPadding = padding,
    ) {
        // List.firstOrNull() so that an empty locationList doesn't crash.
        locationList.firstOrNull()?.let { loc ->
            val markerState = remember(loc) { MarkerState(position = loc) }
            Marker(
                state = markerState,
                title = "Start",
            )
        }

        val destinationLatLng = destinationPlace?.latLng
        if (destinationLatLng != null) {
            LatLng(
                destinationLatLng.latitude,
                destinationLatLng.longitude,
            ).let {
                val markerState = remember(it) { MarkerState(position = it) }
                Marker(
                    state = markerState,
                    title = "End",
                )
            }
        }

        if (route != null) {
            // Only the first leg's advisory is read; a route without one draws no colored
            // segments.
            val travelAdvisory = route.legs.firstOrNull()?.travelAdvisory
            val speedReadingIntervals = travelAdvisory?.speedReadingIntervals ?: emptyList()
            val path = PolyUtil.decode(route.polyline.encodedPolyline)
            for (read in speedReadingIntervals) {
                val speedReadingInterval = read
                // Jam is red, slow is amber, normal is teal, and any other speed label is black.
                val color = when (read.speed) {
                    "TRAFFIC_JAM" -> AndroidColor.parseColor("#F44336")
                    "SLOW" -> AndroidColor.parseColor("#FFC107")
                    "NORMAL" -> AndroidColor.parseColor("#009688")
                    else -> AndroidColor.BLACK
                }
                // subList excludes its end, hence the +1: an interval from 3 to 7 takes points 3
                // through 7, so neighbouring segments share their boundary point.
                Polyline(
                    path.subList(speedReadingInterval.startPolylinePointIndex, speedReadingInterval.endPolylinePointIndex + 1),
                    color = Color(color),
                )
            }
        }
        Polyline(locationList, color = Color(polyColor))
    }

    // Only gesture-started moves set the flag; programmatic animations from the effect below
    // report another reason and leave it unchanged.
    LaunchedEffect(cameraPositionState.cameraMoveStartedReason) {
        if (cameraPositionState.cameraMoveStartedReason ==
            CameraMoveStartedReason.GESTURE
        ) {
            hasUserPanned = true
        }
    }

    // Keep the recorded path and the route in view until the user pans the map.
    LaunchedEffect(locationList + hasUserPanned + route) {
        // With no route the empty string decodes to no points, so only the track is fitted.
        val decodedPolyline = PolyUtil.decode(route?.polyline?.encodedPolyline ?: "")
        // The empty check matters because building LatLngBounds with no included points throws.
        if (!hasUserPanned && locationList.isNotEmpty()) {
            // The animation runs in the composable's scope rather than the effect's, so a key
            // change restarts the effect without cancelling an animation already in flight.
            coroutineScope.launch {
                // The 100 is padding in pixels between the fitted bounds and the map edges,
                // applied inside the contentPadding.
                cameraPositionState.animate(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.builder()
                            .apply {
                                locationList.forEach {
                                    include(it)
                                }
                                decodedPolyline.forEach {
                                    include(it)
                                }
                            }
                            .build(),
                        100,
                    ),
                )
            }
        }
    }
}
