package midanix.ridemeter.screens.triprequestqrcodedialog

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState

/**
 * State data class for the trip request QR code dialog.
 *
 * Holds all the information needed to render the UI of the trip request QR code dialog.
 * Conforms to [BaseUiState] to provide common state properties like loading states and dialog properties.
 *
 * @param primaryLoadingState The loading state for the QR code generation. Starts as `LOADING`
 *                            and transitions to `SUCCESS` or `ERROR` based on the outcome.
 * @param qrCodeUrl The URL to be encoded in the QR code. Null until loaded.
 * @param qrCodeState The state object for the QR code component. Null until loaded.
 */
data class TripRequestQrCodeDialogUiState(
    override val primaryLoadingState: LoadingState = LoadingState.LOADING,
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper = StringWrapper.fromResource(R.string.trip_request_qr_code),
    val qrCodeUrl: String? = null,
    val qrCodeState: QrCodeState? = null,
) : BaseUiState
