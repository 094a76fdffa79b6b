/*
 * Holds everything the incoming-dispatch screen shows as one immutable value: the shared loading,
 * refresh and alert fields from BaseUiState, plus the pickup, drop-off, notes, progress, dialog
 * and button-visibility fields.
 */
package midanix.ridemeter.screens.dispatchincomingv2

import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Every field has a default, so a state can be built with no arguments and updated through copy().
 * The private properties can't be read from outside, but as data-class constructor properties they
 * still count in equals, hashCode and copy, so changing one yields an unequal state. Nothing here
 * checks the range of dispatchProgress or fabAlpha.
 */
data class IncomingDispatchUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,

    private val currentDispatch: Dispatch? = null,
    val isDispatchExpired: Boolean = false,

    override val dialogTitle: StringWrapper = StringWrapper.fromString(""),
    val isDispatchProgressIndicatorVisible: Boolean = false,
    val dispatchProgress: Float = 0f,
    val isPickUpInfoVisible: Boolean = false,
    val pickupHeadlineText: String? = null,
    val pickupAddressText: String? = null,
    val isDownArrowVisible: Boolean = false,
    val isDropOffInfoVisible: Boolean = false,
    val dropOffHeadlineText: String? = null,
    val dropOffAddressText: String? = null,
    val dispatchFromText: StringWrapper? = null,
    val driverNotesText: String? = null,

    val isAcceptButtonVisible: Boolean = false,
    val isDismissButtonVisible: Boolean = false,
    val isDeclineButtonVisible: Boolean = false,

    val isFabVisible: Boolean = false,

    val isDialogVisible: Boolean = false,
    val fabAlpha: Float = 1f,
    
    // Missed dispatch
    private val missedDispatchFadedOut: Boolean = false
) : BaseUiState
