/*
 * Holds the whole state of the start-ride screen as one immutable value that meets BaseUiState:
 * the top bar and its two icon buttons, the ride-service tabs and fare list, the action buttons,
 * the usage text, the ad and welcome-sheet flags, and the fare and location for two dialogs. The
 * constructor defaults give the state of a new screen, and changes come from copying with new
 * values.
 */
package midanix.ridemeter.screens.startride

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QrCode

import midanix.ridemeter.R
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Location
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.fab.FabState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.tabrow.TabRowState

/**
 * With every argument left out, loading is SUCCESS, the fare list is empty, the nullable fields
 * are null, the banner ad flag is true and the welcome sheet flag is false. Both icon buttons
 * start with no-op click handlers, so clicks do nothing until a copy supplies real ones.
 */
data class StartRideUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,

    val topBarTitle: StringWrapper = StringWrapper.fromResource(R.string.ride),

    val historyIconButton: IconButtonState = IconButtonState(
        "history_button",
        IconWrapper.fromVector(Icons.Default.History),
        StringWrapper.fromResource(R.string.history),
        onClick = { /* Default no-op */ }
    ),
    val qrCodeIconButton: IconButtonState = IconButtonState(
        "qr_code_button",
        IconWrapper.fromVector(Icons.Default.QrCode),
        StringWrapper.fromResource(R.string.qr_code),
        onClick = { /* Default no-op */ }
    ),
    val rideServiceTabRow: TabRowState? = null,
    val faresForRideService: List<ListItemState> = emptyList(),
    val createCustomFareFab: FabState? = null,

    val startMeterButton: ButtonState? = null,
    val estimateAndPlanTripButton: ButtonState? = null,

    val rideUsageText: StringWrapper? = null,

    val isBannerAdVisible: Boolean = true,

    // Bottom Sheet
    val isWelcomeToMeterSheetVisible: Boolean = false,

    // QR Code Dialog state
    val qrCodeDialogFare: Fare? = null,
    val qrCodeDialogLocation: Location? = null,

    // Fare Details Dialog state
    val fareDetailsDialogFare: Fare? = null
) : BaseUiState
