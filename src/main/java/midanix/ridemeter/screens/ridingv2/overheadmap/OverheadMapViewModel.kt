/*
 * Turns riding-repository flows into the overhead map's display state: numbered waypoint markers,
 * route polylines, floating buttons and camera moves, with the inputs chosen by the riding mode.
 * The init block wires three flow pipelines. The first builds markers and polylines and passes
 * them to updateRouteUI, which writes both the private state flows and the UI state. The second
 * and third pipelines read those private flows to rebuild the buttons and to auto-zoom. Camera
 * changes leave as view effects, and the user's position comes back through the
 * onLastLocationRetrieved callback handed out in a RequestLastKnownLocation effect.
 */
package midanix.ridemeter.screens.ridingv2.overheadmap

import android.graphics.Color as AndroidColor
import android.location.Location
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Route
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.PolyUtil
import com.google.maps.android.compose.MarkerState
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.common.util.AddressUtils
import midanix.ridemeter.common.util.StopColorUtils
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.fab.FabState
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2
import midanix.ridemeter.screens.ridingv2.ScheduledRidingRepository

/**
 * 俯瞰マップの表示状態（ウェイポイントマーカー、ルートのポリライン、FAB）を管理するViewModel
 */
class OverheadMapViewModel(
    private val ridingRepository: RidingRepositoryV2,
    private val ridingMode: RidingMode,
) : BaseViewModel<OverheadMapUiState>(OverheadMapUiState()) {

    /**
     * The tag is built from the lowercased mode name; METER, for example, gives
     * "riding_meter_overhead_map".
     */
    override val testTag = "riding_${ridingMode.name.lowercase()}_overhead_map"

    /**
     * Factory class for creating OverheadMapViewModel instances with dynamic parameters
     */
    class Factory(
        private val ridingMode: RidingMode,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because the factory ignores modelClass and returns an
         * OverheadMapViewModel for any requested type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each mode is paired with its own repository singleton, so every ViewModel of one
            // mode shares that mode's repository state.
            val repository = when (ridingMode) {
                RidingMode.ESTIMATE -> EstimateRidingRepository.getInstance()
                RidingMode.SCHEDULED -> ScheduledRidingRepository.getInstance()
                RidingMode.METER -> MeterRidingRepository.getInstance()
            }
            return OverheadMapViewModel(repository, ridingMode) as T
        }
    }

    // Private states
    private val waypointMarkers = MutableStateFlow<List<WaypointMarkerData>>(emptyList())
    /**
     * These hold the lists last passed to updateRouteUI; the button and auto-zoom pipelines watch
     * them rather than the UI state.
     */
    private val navigationRoutePolylines = MutableStateFlow<List<SubPolyline>>(emptyList())
    /**
     * This holds the route fetch still in progress in the non-estimate modes, so a newer emission
     * can cancel it before starting its own.
     */
    private var routeFetchJob: Job? = null

    /**
     * Each pipeline runs in viewModelScope and stops when the ViewModel is cleared.
     */
    init {
        // 1. UIデータ統合ロジック
        when (ridingMode) {
            // If the cast fails, empty or null flows stand in so that combine can still emit.
            // isNavigationActive is combined only to rerun the block; its value is discarded.
            RidingMode.ESTIMATE -> {
                val estimateRepo = ridingRepository as? EstimateRidingRepository
                combine(
                    estimateRepo?.estimatedTripWaypoints ?: flowOf(emptyList()),
                    estimateRepo?.estimatedTrip ?: flowOf(null),
                    ridingRepository.isNavigationActive,
                ) { waypoints, response, _ ->
                    // ルートデータをリセットし、再取得が必要な状態にする
                    updateRouteUI(emptyList(), emptyList(), true)
                    // Only a first entry named exactly "Current Location" becomes the plain
                    // default pin with transparent text; a later entry with that name gets a
                    // numbered marker.
                    val waypointMarkers = waypoints.mapIndexed { index, waypoint ->
                        val isCurrentLocation =
                            index == 0 && waypoint.name == "Current Location"
                        val position = LatLng(
                            waypoint.coordinate.latitude,
                            waypoint.coordinate.longitude,
                        )
                        if (isCurrentLocation) {
                            WaypointMarkerData(
                                markerState = MarkerState(position),
                                text = StringWrapper.fromString(""),
                                backgroundColor = Color.Transparent,
                                textColor = Color.Transparent,
                                title = StringWrapper.fromResource(R.string.current_location),
                                address = StringWrapper.fromResource(R.string.starting_location),
                                useDefaultMarker = true,
                            )
                        } else {
                            // Stops are numbered from 1 whether or not a current-location entry
                            // leads the list. For example, [Current Location, A, B] gives A=1 and
                            // B=2, and [A, B] also gives A=1 and B=2.
                            val actualWaypointIndex =
                                if (waypoints.firstOrNull()?.name == "Current Location") {
                                    index
                                } else {
                                    index + 1
                                }
                            // Inside this branch isCurrentLocation is always false, so the colour
                            // depends only on the stop number.
                            val stopColor =
                                StopColorUtils.getStopColorNonComposable(actualWaypointIndex, isCurrentLocation)
                            // The title falls back to a resource string when the name is null. The
                            // address tries the extracted street address first, then the name,
                            // then a resource string.
                            WaypointMarkerData(
                                markerState = MarkerState(position),
                                text = StringWrapper.fromString(actualWaypointIndex.toString()),
                                backgroundColor = stopColor,
                                textColor = Color.White,
                                title = waypoint.name?.let { StringWrapper.fromString(it) }
                                    ?: StringWrapper.fromResource(R.string.unknown_location),
                                address = AddressUtils.extractStreetAddress(waypoint.formattedAddress)
                                    ?.let { StringWrapper.fromString(it) }
                                    ?: waypoint.name?.let { StringWrapper.fromString(it) }
                                    ?: StringWrapper.fromResource(R.string.unknown_address),
                            )
                        }
                    }
                    // The first non-null of three encoded fields is used. A blank string or a
                    // decode that yields no points produces no polyline. Everything here is local,
                    // so no coroutine is needed.
                    val polylines = response?.trip_preview?.let {
                        // If encoded_polyline_locations is present but blank, the fallback fields
                        // are not tried, because the elvis operator only skips null values.
                        val encoded = it.encoded_polyline_locations ?: it.polyline ?: it.route_polyline
                        if (!encoded.isNullOrBlank()) {
                            val decoded = PolyUtil.decode(encoded)
                            if (decoded.isNotEmpty()) listOf(
                                SubPolyline(
                                    decoded,
                                    AndroidColor.parseColor("#009688"),
                                ),
                            ) else emptyList()
                        } else {
                            emptyList()
                        }
                    } ?: emptyList()
                    // The reset made earlier in this same emission is replaced at once with the
                    // built markers and the teal route.
                    updateRouteUI(
                        waypointMarkers,
                        polylines,
                        isCalculatingRouteTextVisible = false,
                    )
                }.launchIn(viewModelScope)
            }

            else -> {
                // Outside estimate mode the cast succeeds only in SCHEDULED mode; in METER mode
                // the scheduled ride is always null.
                val scheduledRepo = ridingRepository as? ScheduledRidingRepository
                combine(
                    flow = scheduledRepo?.scheduledRide ?: flowOf(null),
                    flow2 = ridingRepository.navigationStops,
                    flow3 = ridingRepository.isNavigationActive,
                    flow4 = ridingRepository.startFromCurrentLocation,
                    flow5 = ridingRepository.navigationCurrentLocation,
                ) { scheduled, stops, isNavigating, startFromCurrentLocation, currentLocation ->

                    // ルートデータをリセットし、再取得が必要な状態にする
                    updateRouteUI(emptyList(), emptyList(), isCalculatingRouteTextVisible = true)

                    // ナビゲーションストップから直接マーカーを構築
                    val allMarkers = mutableListOf<WaypointMarkerData>()

                    // 「現在地から開始」オプションが有効な場合、NavigationCurrentLocationからマーカーを追加
                    if (startFromCurrentLocation && currentLocation != null) {
                        // The current-location pin goes first in the list, but the numbering of
                        // the stops below always starts at 1 and is independent of it.
                        allMarkers.add(
                            WaypointMarkerData(
                                markerState = MarkerState(
                                    LatLng(
                                        currentLocation.coordinate.latitude,
                                        currentLocation.coordinate.longitude,
                                    ),
                                ),
                                text = StringWrapper.fromString(""),
                                backgroundColor = Color.Transparent,
                                textColor = Color.Transparent,
                                title = StringWrapper.fromResource(R.string.current_location),
                                address = StringWrapper.fromResource(R.string.starting_location),
                                useDefaultMarker = true,
                            ),
                        )
                    }

                    // その後、NavigationStopsから通常のマーカーを追加
                    val waypointMarkers = stops.mapIndexed { index, navigationItem ->
                        WaypointMarkerData(
                            markerState = MarkerState(
                                LatLng(
                                    navigationItem.coordinate.latitude,
                                    navigationItem.coordinate.longitude,
                                ),
                            ),
                            text = StringWrapper.fromString((index + 1).toString()),
                            backgroundColor = StopColorUtils.getStopColorNonComposable(index + 1, false),
                            textColor = Color.White,
                            title = navigationItem.name?.let { StringWrapper.fromString(it) }
                                ?: StringWrapper.fromResource(R.string.unknown_location),
                            address = AddressUtils.extractStreetAddress(navigationItem.formattedAddress)
                                ?.let { StringWrapper.fromString(it) }
                                ?: navigationItem.name?.let { StringWrapper.fromString(it) }
                                ?: StringWrapper.fromResource(R.string.unknown_address),
                        )
                    }
                    // Stop markers follow the optional current-location pin, so marker order
                    // matches travel order.
                    allMarkers.addAll(waypointMarkers)

                    // An immutable snapshot is captured, so the coroutine below sees exactly this
                    // emission's markers.
                    val finalWaypointMarkers = allMarkers.toList()

                    // ルートデータ取得を非同期で実行
                    routeFetchJob?.cancel()
                    // Markers are published only together with the fetched polylines. Until the
                    // fetch finishes, the map shows the empty reset state with the calculating
                    // text.
                    routeFetchJob = viewModelScope.launch {
                        // Scheduled モードでは、ScheduledRide の preview_polyline とナビゲーション開始地点の polyline を統合表示
                        val polylines = getNavigationRoutePolylines(
                            scheduled,
                            startFromCurrentLocation,
                            currentLocation,
                        )

                        // This throws if a newer emission has cancelled the job during the fetch,
                        // so a stale result never overwrites newer markers.
                        ensureActive()
                        updateRouteUI(finalWaypointMarkers, polylines, isCalculatingRouteTextVisible = false)
                    }
                }.launchIn(viewModelScope)
            }
        }

        // 2. FABコンポーネントの更新
        combine(
            flow = ridingRepository.isNavigationActive,
            flow2 = navigationRoutePolylines,
            flow3 = waypointMarkers,
            flow4 = (ridingRepository as? MeterRidingRepository)?.rideData ?: flowOf(null),

        ) { isNavigating, routePolylines, markers, rideData ->
            updateUiState {
                // While navigating, the whole overlay is hidden and there is no my-location
                // button. The route button exists only while at least one route polyline is set.
                // ridePolylines is filled only in meter mode, from the recorded ride locations.
                it.copy(
                    isVisible = !isNavigating,
                    routeButton = if (routePolylines.isNotEmpty()) {
                        FabState(
                            testTag = "route_button",
                            icon = Icons.Default.Route,
                            contentDescription = StringWrapper.fromResource(R.string.zoom_to_route),
                            isEnabled = true,
                            onClick = ::zoomToWaypointsArea,
                        )
                    } else {
                        null
                    },
                    myLocationButton = if (!isNavigating) {
                        FabState(
                            testTag = "my_location_button",
                            icon = Icons.Default.MyLocation,
                            contentDescription = StringWrapper.fromResource(R.string.my_location),
                            isEnabled = true,
                            onClick = ::animateToCurrentLocation,
                        )
                    } else {
                        null
                    },
                    ridePolylines = rideData?.locationsList ?: emptyList(),
                )
            }
        }.launchIn(viewModelScope)

        // 3. マップ自動ズーム
        combine(
            waypointMarkers,
            ridingRepository.isNavigationActive,
        ) { markers, isNavigating ->
            if (markers.size >= 2 && !isNavigating) {
                // The zoom runs on every marker or navigation change, including the second
                // updateRouteUI call that follows the empty reset.
                zoomToWaypointsArea()
            }
        }.launchIn(viewModelScope)
    }

    /**
     * This uses the same test as the auto-zoom pipeline, read from current values: fit the
     * waypoints when there are two or more and navigation is off, otherwise centre on the user.
     */
    fun onOverheadMapReady() {
        if (waypointMarkers.value.size >= 2 && ridingRepository.isNavigationActive.value.not()) {
            zoomToWaypointsArea()
        } else {
            animateToCurrentLocation()
        }
    }

    /**
     * A null location, such as an unknown last position, leaves the camera where it is; otherwise
     * the camera animates to zoom level 17.
     */
    fun onLastLocationRetrieved(location: Location?) {
        location?.let {
            val update = CameraUpdateFactory.newLatLngZoom(
                LatLng(it.latitude, it.longitude),
                17f,
            )
            sendViewEffect(OverheadMapViewEffect.AnimateGoogleMapCamera(update))
        }
    }

    /**
     * Back navigation triggers nothing in this ViewModel.
     */
    override fun onBackNavigation() {
    }

    /**
     * The bounds cover every marker, and the camera fits them with 200 pixels of padding. With a
     * single marker the bounds shrink to one point. Any exception from building bounds or the
     * update is swallowed, so the camera then stays put.
     */
    private fun zoomToWaypointsArea() {
        val markers = waypointMarkers.value
        if (markers.isNotEmpty()) {
            try {
                val builder = LatLngBounds.builder()
                markers.forEach { marker ->
                    builder.include(marker.markerState.position)
                }
                val bounds = builder.build()
                val update = CameraUpdateFactory.newLatLngBounds(bounds, 200)
                sendViewEffect(OverheadMapViewEffect.AnimateGoogleMapCamera(update))
            } catch (ignored: Exception) {
                // ignore
            }
        }
    }

    /**
     * The view fetches the last known location and passes it to onLastLocationRetrieved.
     */
    private fun animateToCurrentLocation() {
        sendViewEffect(BaseViewEffect.RequestLastKnownLocation(::onLastLocationRetrieved))
    }

    /**
     * The result depends on the mode, and fetch failures degrade to fewer polylines instead of
     * propagating. SCHEDULED may add a repository-fetched segment from the current location to the
     * first stop, placed before the decoded preview route. METER asks the repository for the full
     * route. ESTIMATE gets an empty list, because its route is decoded in the init pipeline.
     */
    private suspend fun getNavigationRoutePolylines(
        scheduledRide: ScheduledRide?,
        startFromCurrentLocation: Boolean,
        currentLocation: PlaceHistoryItem?,
    ): List<SubPolyline> {
        return when (ridingMode) {
            RidingMode.SCHEDULED -> {
                val allPolylines = mutableListOf<SubPolyline>()

                // Check if user selected "現在地から開始" option and navigation started from current location
                if (startFromCurrentLocation && currentLocation != null) {
                    // Add navigation polyline from current location to first stop
                    try {
                        // This segment is requested only when starting from a known current
                        // location. If it fails, the preview polyline is still added below.
                        val navigationRouteData = ridingRepository.getRoutePolyline(onlyGetCurrentLocationToFirstStop = true)
                        allPolylines.addAll(navigationRouteData.polylines)
                    } catch (e: Exception) {
                        // If navigation polyline fetch fails, continue with preview_polyline only
                    }
                }

                // Always add the preview_polyline from ScheduledRide for the main route
                val previewPolyline = scheduledRide?.trip_preview?.encoded_polyline_locations
                // A null preview adds nothing; a decode that yields no points is skipped as well.
                if (previewPolyline != null) {
                    val decoded = PolyUtil.decode(previewPolyline)
                    if (decoded.isNotEmpty()) {
                        allPolylines.add(
                            SubPolyline(
                                locationList = decoded,
                                color = AndroidColor.parseColor("#009688"), // Scheduled route color
                            ),
                        )
                    }
                }

                allPolylines
            }

            RidingMode.METER -> {
                try {
                    // Any failure in the meter route fetch yields no polylines, which also hides
                    // the route button.
                    val routeData = ridingRepository.getRoutePolyline()
                    routeData.polylines
                } catch (e: Exception) {
                    emptyList()
                }
            }

            else -> emptyList() // EstimateモードはEstimateRidingRepositoryから直接取得
        }
    }

    /**
     * Both private flows are written before the UI state, so the button and zoom pipelines react
     * to the same lists the map draws. Each emission calls this twice: first with empty lists and
     * the calculating text shown, then with the final results.
     */
    private fun updateRouteUI(
        waypointMarkers: List<WaypointMarkerData>,
        navigationRoutePolylines: List<SubPolyline>,
        isCalculatingRouteTextVisible: Boolean,
    ) {
        this.waypointMarkers.value = waypointMarkers
        this.navigationRoutePolylines.value = navigationRoutePolylines

        updateUiState {
            it.copy(
                waypointMarkers = waypointMarkers,
                navigationRoutePolylines = navigationRoutePolylines,
                isCalculatingRouteTextVisible = isCalculatingRouteTextVisible,
            )
        }
    }
}
