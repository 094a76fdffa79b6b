/*
 * Draws a ride route on a 250 dp high map, with a blue start marker and a red end marker, and fits
 * the camera to the whole route once the map has loaded. The camera state first centres on the
 * route's first point at zoom 10. The map's onMapLoaded callback sets a readiness flag, which
 * relaunches the effect so that it can move the camera to the route's bounds.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState

import midanix.ridemeter.R
import midanix.ridemeter.logging.SentryLogger

@Composable
fun MapViewWithPolyline(polylinePoints: List<LatLng>) {
    // With an empty list the camera keeps its default position. The initial position is built only
    // when the state is first created, not on every recomposition.
    val cameraPositionState =
        if (polylinePoints.isNotEmpty()) {
            rememberCameraPositionState {
                position =
                    CameraPosition.Builder()
                        .target(polylinePoints.first())
                        .zoom(10f)
                        .build()
            }
        } else {
            rememberCameraPositionState()
        }

    // Stays false until onMapLoaded fires, so no bounds-based camera move is tried before the map
    // has its size.
    val isMapReady = remember { mutableStateOf(false) }

    SentryLogger.d("MapViewWithPolyline: Component created, polylinePoints.size=${polylinePoints.size}")

    // Keyed on both the list and the flag's value. On first composition it runs and skips the move
    // because the map is not ready. It runs again when the map loads, and again whenever a
    // different point list arrives.
    LaunchedEffect(polylinePoints, isMapReady.value) {
        SentryLogger.d("MapViewWithPolyline: LaunchedEffect triggered - polylinePoints.size=${polylinePoints.size}, isMapReady=${isMapReady.value}")
        if (polylinePoints.isNotEmpty() && isMapReady.value) {
            try {
                // This is the smallest box that holds every point. A one-point route gives a
                // zero-size box, so the camera ends up centred on that point.
                val bounds =
                    LatLngBounds.builder().apply {
                        polylinePoints.forEach { latLng ->
                            include(latLng)
                        }
                    }.build()

                SentryLogger.d("MapViewWithPolyline: About to call CameraUpdateFactory.newLatLngBounds(bounds, 100)")
                // The 100 is padding in pixels kept between the box and the map edges. move jumps
                // straight to the new view without animating.
                cameraPositionState.move(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                SentryLogger.d("MapViewWithPolyline: Successfully moved camera to bounds")
            } catch (e: Exception) {
                // On failure the message, if there is one, is logged, and the camera stays where
                // it was.
                e.message?.let { SentryLogger.e(it) }
                SentryLogger.e("MapViewWithPolyline: CameraUpdateFactory failed")
            }
        } else {
            SentryLogger.d("MapViewWithPolyline: Skipping camera move - polylinePoints.isEmpty=${polylinePoints.isEmpty()}, isMapReady=${isMapReady.value}")
        }
    }

    GoogleMap(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(250.dp),
        cameraPositionState = cameraPositionState,
        properties = MapProperties(mapType = MapType.NORMAL),
        uiSettings = MapUiSettings(zoomControlsEnabled = false),
        onMapLoaded = {
            SentryLogger.d("MapViewWithPolyline: GoogleMap onMapLoaded callback triggered")
            isMapReady.value = true
        },
    ) {
        // Draw the ride polyline with Material 3 primary color
        Polyline(
            points = polylinePoints,
            color = MaterialTheme.colorScheme.primary,
            width = 12f,
        )

        // Add start marker
        if (polylinePoints.isNotEmpty()) {
            // Each marker state is remembered per endpoint coordinate, so a route with a new first
            // or last point gets a fresh marker position. A single-point route puts both markers
            // on the same spot.
            val startMarkerState = remember(polylinePoints.first()) { MarkerState(position = polylinePoints.first()) }
            Marker(
                state = startMarkerState,
                title = stringResource(R.string.map_marker_start),
                snippet = stringResource(R.string.map_marker_start_snippet),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE),
            )

            // Add end marker
            val endMarkerState = remember(polylinePoints.last()) { MarkerState(position = polylinePoints.last()) }
            Marker(
                state = endMarkerState,
                title = stringResource(R.string.map_marker_end),
                snippet = stringResource(R.string.map_marker_end_snippet),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
            )
        }
    }
}
