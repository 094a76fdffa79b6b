/*
 * Holds the immutable screen state for the overhead ride map, implementing BaseUiState. Default
 * values describe a loaded, visible screen with no buttons, markers, routes or ride track.
 */
package midanix.ridemeter.screens.ridingv2.overheadmap

import com.google.android.gms.maps.model.LatLng

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.fab.FabState

/**
 * Navigation routes are split into SubPolyline pieces, while the ride path is a single list of
 * points.
 */
data class OverheadMapUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    override val isVisible: Boolean = true,
    val routeButton: FabState? = null,
    val myLocationButton: FabState? = null,

    val waypointMarkers: List<WaypointMarkerData> = emptyList(),
    val navigationRoutePolylines: List<SubPolyline> = emptyList(),
    val ridePolylines: List<LatLng> = emptyList(),

    val isCalculatingRouteTextVisible: Boolean = false
) : BaseUiState
