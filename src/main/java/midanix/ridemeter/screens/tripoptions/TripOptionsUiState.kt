/*
 * Immutable state for the trip options screen, combining the loading, alert and theme fields
 * required by BaseUiState with trip data: formatted total, checkout QR code, list rows, route
 * points, receipt, the open dialog and the row queued for deletion.
 */
package midanix.ridemeter.screens.tripoptions

import com.google.android.gms.maps.model.LatLng
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptState

/**
 * Defaults give a loaded screen with no dialog, QR code, route or receipt, screenshots disallowed
 * and "USD" as currency; nullable fields mean absent rather than empty.
 */
data class TripOptionsUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    val activeDialog: TripOptionsDialog? = null,
    val emailDialogInputValue: String = "",

    val formattedTotalAmount: String = "",
    val stripeCheckoutQrCodeState: QrCodeState? = null,
    val listItems: List<ListItemState> = emptyList(),
    val latLngPolylineList: List<LatLng>? = null,
    val receiptState: ReceiptState? = null,
    val deleteTripListItem: ListItemState? = null,

    val canTakeScreenshot: Boolean = false,
    val currencyCode: String = "USD",
) : BaseUiState
