/*
 * Holds everything the riding bottom sheet displays as one immutable snapshot. Costs, times,
 * distances and rates are preformatted strings, and list rows share the ListItemState type. The
 * defaults give a blank sheet with no dispatch, no stops and no open dialog.
 */
package midanix.ridemeter.screens.riding

import androidx.annotation.StringRes
import midanix.ridemeter.R
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.PlaceHistoryItem

/**
 * copy() lets a new state change only the fields that differ. The defaults pair isMetric false
 * with a per-mile label, so a metric state should set both.
 */
data class RidingBottomSheetUiState(
    val totalCost: String = "",
    val isResumeRideButtonVisible: Boolean = false,
    val isCloseIconVisible: Boolean = false,
    val isBannerAdVisible: Boolean = false,
    val dispatch: Dispatch? = null,
    val isMetric: Boolean = false,
    val rideTime: String = "",
    val perMinuteRate: String = "",
    val rideDistance: String = "",
    val perDistanceRate: String = "",
    @StringRes val perDistanceLabel: Int = R.string.per_mi,
    val waitTimeListItem: ListItemState = ListItemState(),
    val gpsAccuracyListItem: ListItemState = ListItemState(),
    val surgeListItem: ListItemState = ListItemState(),
    val baseFareListItem: ListItemState = ListItemState(),
    val distanceListItem: ListItemState = ListItemState(),
    val timeListItem: ListItemState = ListItemState(),
    val feesListItem: ListItemState = ListItemState(),
    val settingDialog: RidingOptionDialog = RidingOptionDialog.NONE,
    val navigationStops: List<PlaceHistoryItem> = emptyList(),
    val showRemoveStopDialog: PlaceHistoryItem? = null,
    val waitTimeActiveState: WaitTimeActiveState = WaitTimeActiveState(),
)
