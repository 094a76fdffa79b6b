package midanix.ridemeter.screens.triprequestqrcodedialog

import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Location
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState

/**
 * ViewModel for the trip request QR code dialog.
 *
 * Responsible for fetching a trip request URL from the server based on the provided
 * location and fare data. It then prepares the state for displaying this URL as a QR code.
 *
 * Handles loading states, error handling during the API call, and user interactions with
 * the QR code (e.g., clicks to open the URL in a browser).
 *
 * @param location The user's current location, required to create the trip request.
 * @param fare The selected fare for the trip.
 * @param tripRepository The repository for creating the trip request via the API.
 */
class TripRequestQrCodeDialogViewModel(
    private val location: Location,
    private val fare: Fare,
    private val tripRepository: TripRepository,
) : BaseViewModel<TripRequestQrCodeDialogUiState>(TripRequestQrCodeDialogUiState()) {

    /**
     * Creates [TripRequestQrCodeDialogViewModel] instances for the given location and fare.
     */
    class Factory(
        private val location: Location,
        private val fare: Fare,
        private val tripRepository: TripRepository = TripRepository.getInstance(),
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this cast only holds when the factory is asked for this
            // ViewModel.
            return TripRequestQrCodeDialogViewModel(location, fare, tripRepository) as T
        }
    }

    override val testTag: String = "trip_request_qr_code_dialog"

    init {
        // Runs once per ViewModel instance, so the request is not repeated while the same instance
        // is kept.
        generateQrCode()
    }

    /**
     * Generates the QR code.
     * Makes an API call to create a trip request, and updates the UI state based on
     * the success or error of the call.
     */
    private fun generateQrCode() {
        viewModelScope.launch {
            // The initial state is already LOADING; this line matters on retry, so a previous
            // ERROR is replaced while the new request runs.
            updateUiState { it.copy(primaryLoadingState = LoadingState.LOADING) }
            try {
                val response =
                    withContext(Dispatchers.IO) { // Move API call off the main thread
                        tripRepository.createTripRequest(
                            ApiService.CreateTripRequestRequest(
                                fare,
                                ApiService.LatLng(
                                    location.lat,
                                    location.lon,
                                ),
                            ),
                        )
                    }
                if (response.isSuccessful) {
                    // A null body and a null URL both fall through to ERROR, the same as a failed
                    // HTTP status.
                    val tripRequestUrl = response.body()?.trip_request_url
                    if (tripRequestUrl != null) {
                        val qrCodeSize = 200.dp
                        // The theme is read once here and stored in the QR code state, so a later
                        // theme change has no effect on it until the code is generated again.
                        val darkTheme = currentState.isDarkTheme

                        // The click handler reads qrCodeUrl from the state at click time, not the
                        // URL captured here.
                        val qrCodeState =
                            QrCodeState(
                                testTag = "trip_request_qr_code",
                                url = tripRequestUrl,
                                size = qrCodeSize,
                                isDarkTheme = darkTheme,
                                onClick = { onQrCodeClicked() },
                                contentDescription = StringWrapper.fromResource(R.string.trip_request_qr_code_content_description),
                            )
                        updateUiState {
                            it.copy(
                                primaryLoadingState = LoadingState.SUCCESS,
                                qrCodeUrl = tripRequestUrl,
                                qrCodeState = qrCodeState,
                            )
                        }
                    } else {
                        updateUiState { it.copy(primaryLoadingState = LoadingState.ERROR) }
                    }
                } else {
                    updateUiState { it.copy(primaryLoadingState = LoadingState.ERROR) }
                }
            } catch (e: Exception) {
                // Network and parsing exceptions end in ERROR instead of ending the coroutine
                // uncaught.
                updateUiState { it.copy(primaryLoadingState = LoadingState.ERROR) }
            }
        }
    }

    /**
     * Overrides the retry action from [BaseViewModel].
     * Calls [generateQrCode] again to re-attempt fetching the URL.
     */
    override suspend fun retryAction() {
        // generateQrCode only launches a coroutine, so this returns as soon as the request starts,
        // not when it finishes.
        generateQrCode()
    }

    /**
     * Handles clicks on the QR code.
     * If a valid URL is present, it sends a [BaseViewEffect.NavigateToWebPage] effect
     * to open the URL in an external browser.
     */
    fun onQrCodeClicked() {
        currentState.qrCodeUrl?.let {
            // A null or blank URL makes the click do nothing.
            if (it.isNotBlank()) {
                sendViewEffect(BaseViewEffect.NavigateToWebPage(it))
            }
        }
    }
}
