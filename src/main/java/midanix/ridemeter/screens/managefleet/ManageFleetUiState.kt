/*
 * Holds the manage fleet screen's state in one immutable data class. It has the loading, refresh
 * and alert dialog fields that BaseUiState requires, plus the join code, the invite dialog and the
 * state of each component. Because it is a data class, copy() can build a changed instance one
 * field at a time.
 */
package midanix.ridemeter.screens.managefleet

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * With no arguments it starts in LoadingState.SUCCESS, not refreshing, with no alert, an empty
 * join code and a default InviteDialogState; every component state stays null until set.
 */
data class ManageFleetUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val joinCode: String = "",
    val inviteDialogState: InviteDialogState = InviteDialogState(),
    val isDeletingOrLeavingFleet: Boolean = false,
    val fleetNameField: TextFieldState? = null,
    val saveFleetNameButton: TextButtonState? = null,
    val copyJoinCodeButton: IconButtonState? = null,
    val shareJoinCodeButton: IconButtonState? = null,
    val generateNewJoinCodeButton: ButtonState? = null,
    val inviteMemberButton: ButtonState? = null,
    val deleteFleetButton: ButtonState? = null,
    val leaveFleetButton: ButtonState? = null,
    val manageYourFleetListItem: ListItemState? = null,
    val walkieTalkiePlaybackSettingsListItem: ListItemState? = null
) : BaseUiState
