/*
 * Draws a route on a full-width, 250 dp tall map. It shows a blue line through the given points,
 * with a start marker at the first point and an end marker at the last. The camera starts centred
 * on the first point at zoom 10, then an effect moves it so every point fits. An empty list keeps
 * the default camera, an empty polyline and no markers.
 */
package midanix.ridemeter.fees

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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

@Composable
fun MapViewWithPolyline(polylinePoints: List<LatLng>) {
    val cameraPositionState = if (polylinePoints.isNotEmpty()) {
        // The initializer runs only on first composition, so a later point list does not recentre
        // the camera here; the effect below does that.
        rememberCameraPositionState {
            CameraPosition.Builder()
                .target(polylinePoints.first())
                .zoom(10f)
                .build()
        }
    } else {
        rememberCameraPositionState()
    }

    if (polylinePoints.isNotEmpty()) {
        // The bounds are rebuilt on every recomposition from all points, e.g. two points give the
        // rectangle spanning both.
        val boundsBuilder = LatLngBounds.builder()
        polylinePoints.forEach { boundsBuilder.include(it) }
        val bounds = boundsBuilder.build()

        // Keyed on the list, so the camera moves again only when the points change, not on each
        // recomposition.
        LaunchedEffect(polylinePoints) {
            // The 100 is padding in pixels kept between the route's bounds and the map edges.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100)
            cameraPositionState.move(cameraUpdate)
        }
    }

    GoogleMap(
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp),
        cameraPositionState = cameraPositionState,
        properties = MapProperties(mapType = MapType.NORMAL),
        uiSettings = MapUiSettings(zoomControlsEnabled = false)
    ) {
        Polyline(
            points = polylinePoints,
            color = Color.Blue,
        )

        // Add start and end markers if there are points
        if (polylinePoints.isNotEmpty()) {
            Marker(
                state = MarkerState(position = polylinePoints.first()),
                icon = BitmapDescriptorFactory.defaultMarker(240f),
                snippet = "Play",
                title = "Start",
            )
            Marker(
                state = MarkerState(position = polylinePoints.last()),
                icon = BitmapDescriptorFactory.defaultMarker(0f),
                snippet = "Stop",
                title = "End",
            )
        }
    }
}
