/*
 * Holds the whole fleet map screen state as one immutable value that the view model replaces
 * through copy. It covers camera and marker, the sorted member list and the selected member, the
 * dispatch button mode, and visibility flags for the online and offline buttons, walkie-talkie
 * controls and the member contact card.
 */
package midanix.ridemeter.screens.fleetmap

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.LatLng
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * Every field has a default, so FleetMapUiState() is a valid initial state: loading succeeded, no
 * dialog, nothing selected, START button and action bar shown.
 */
data class FleetMapUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val cameraPosition: CameraUpdate? = null,
    val mapMarkerLocation: LatLng? = null,
    val userNightModePreference: Boolean? = null,
    val fleetMembers: List<FleetUserUiModel> = emptyList(),
    val selectedMember: FleetUserUiModel? = null,
    val dispatchButtonState: DispatchButtonState = DispatchButtonState.START,
    val isSheetActionBarVisible: Boolean = true,
    val isOnlineButtonVisible: Boolean = false,
    val isOfflineButtonVisible: Boolean = false,
    val isWalkieTalkieIconVisible: Boolean = false,
    val isWalkieTalkieDialogVisible: Boolean = false,
    val isFleetMemberContactCardVisible: Boolean = false,
) : BaseUiState
