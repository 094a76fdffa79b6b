package midanix.ridemeter.screens.base.uistate.component.stopslist

import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * UI state for the stops list component: origin, intermediate waypoints and destination,
 * plus the callbacks for editing them.
 */
data class StopsListState(
    override val testTag: String,
    val origin: PlaceHistoryItem?,
    val waypoints: List<PlaceHistoryItem>,
    val destination: PlaceHistoryItem?,
    val currentStop: Int? = null,
    val canEditStops: Boolean = false,
    val onStopClicked: ((PlaceHistoryItem) -> Unit)? = null,
    val onStopLongPress: ((PlaceHistoryItem) -> Unit)? = null,
    val onRemoveStop: ((PlaceHistoryItem) -> Unit)? = null,
    val onAddStopClicked: (() -> Unit)? = null,
    val startFromCurrentLocation: Boolean = true,
    val onStartFromCurrentLocationToggled: ((Boolean) -> Unit)? = null,
    override val isVisible: Boolean = true,
    override val onClick: (() -> Unit)? = null,
    override val useBouncyTappable: Boolean = false,
) : ComponentUiState
