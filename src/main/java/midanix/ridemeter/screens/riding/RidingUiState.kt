/*
 * Holds the riding screen's immutable state as a data class that implements BaseUiState. It
 * carries loading, refresh, alert and theme values, map data such as the route, location points
 * and navigation flags, and the values shown in the bottom sheet. The bottom sheet fields and the
 * dispatch are private, so callers reach them only through bottomSheetUiState, which bundles them
 * on each read. Every property is a val, so changes are made with copy.
 */
package midanix.ridemeter.screens.riding

import com.google.android.gms.maps.model.LatLng
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * A default instance has loading SUCCESS, no dispatch or route, empty cost, time and distance
 * strings, and a default ListItemState for each list item. perDistanceLabel is stored apart from
 * isMetric, so a copy that changes one leaves the other as it was.
 */
data class RidingUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    private val settingDialog: RidingOptionDialog = RidingOptionDialog.NONE,
    private val dispatch: Dispatch? = null,
    val route: ApiService.RouteData? = null,
    val isShowingNavigationMap: Boolean = false,
    val locationList: List<LatLng> = emptyList(),
    private val isMetric: Boolean = false,
    val isNavigationDialogVisible: Boolean = false,
    val bottomSheetPeekHeight: Int = 0,

    // bottom sheet
    private val totalCost: String = "",
    private val isResumeRideButtonVisible: Boolean = false,
    private val isCloseIconVisible: Boolean = false,
    private val isBannerAdVisible: Boolean = false,
    private val rideTime: String = "",
    private val perMinuteRate: String = "",
    private val rideDistance: String = "",
    private val perDistanceRate: String = "",
    private val perDistanceLabel: Int = R.string.per_mi,
    private val waitTimeListItem: ListItemState = ListItemState(),
    private val gpsAccuracyListItem: ListItemState = ListItemState(),
    private val surgeListItem: ListItemState = ListItemState(),
    private val baseFareListItem: ListItemState = ListItemState(),
    private val distanceListItem: ListItemState = ListItemState(),
    private val timeListItem: ListItemState = ListItemState(),
    private val feesListItem: ListItemState = ListItemState(),
) : BaseUiState {

    // Because this is a get(), each read builds a new RidingBottomSheetUiState from the current
    // fields. navigationStops is always an empty list and showRemoveStopDialog is always null
    // here, whatever this state holds.
    val bottomSheetUiState: RidingBottomSheetUiState get() = RidingBottomSheetUiState(
        totalCost = totalCost,
        isResumeRideButtonVisible = isResumeRideButtonVisible,
        isCloseIconVisible = isCloseIconVisible,
        isBannerAdVisible = isBannerAdVisible,
        dispatch = dispatch,
        isMetric = isMetric,
        rideTime = rideTime,
        perMinuteRate = perMinuteRate,
        rideDistance = rideDistance,
        perDistanceRate = perDistanceRate,
        perDistanceLabel = perDistanceLabel,
        waitTimeListItem = waitTimeListItem,
        gpsAccuracyListItem = gpsAccuracyListItem,
        surgeListItem = surgeListItem,
        baseFareListItem = baseFareListItem,
        distanceListItem = distanceListItem,
        timeListItem = timeListItem,
        feesListItem = feesListItem,
        settingDialog = settingDialog,
        navigationStops = emptyList(),
        showRemoveStopDialog = null,
    )
}
