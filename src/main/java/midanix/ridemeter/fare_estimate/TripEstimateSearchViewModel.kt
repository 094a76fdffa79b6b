/*
 * Drives a trip-estimate search screen: it holds the chosen origin and destination places, asks
 * for an up-front fare for the chosen destination, and creates a trip request whose URL is shown
 * as a QR code. State the screen renders is exposed as read-only StateFlows. One-shot events go
 * through a channel. The fare and device location are fixed at construction, so every estimate and
 * trip request uses the same values. estimateFare reads whatever destination was last stored by
 * setDestinationLocation, so that setter must run first.
 */
package midanix.ridemeter.fare_estimate

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.places.api.model.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.history.TripRepository
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class TripEstimateSearchViewModel(
  application: Application,
  private val fareRepository: FareRepository,
  private val tripRepository: TripRepository,
  private val fare: Fare,
  private val location: Location,
  private val supabaseRepository: SupabaseRealtimeRepository,
) : AndroidViewModel(application) {

  private val _isGeneratingQRCode = MutableStateFlow(false)
  val isGeneratingQRCode: StateFlow<Boolean> = _isGeneratingQRCode.asStateFlow()

  private val _originPlace = MutableStateFlow<Place?>(null)
  val originPlace: StateFlow<Place?> = _originPlace.asStateFlow()
  private val _destinationPlace = MutableStateFlow<Place?>(null)
  val destinationPlace: StateFlow<Place?> = _destinationPlace.asStateFlow()

  private val _isLoading = MutableStateFlow(false)
  val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

  /**
   * Created with default capacity, so each send suspends until the screen collects it;
   * receiveAsFlow hands each event to a single collector rather than replaying it.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()
  sealed class ViewEffects {
    data object ShowNetworkToast : ViewEffects()
    data object GoBack : ViewEffects()
    data object NavigateToSignInScreen : ViewEffects()

    // route is nullable because the estimate response may carry no routes.
    class ShowTripEstimateScreen(val trip: Trip, val route: ApiService.RouteData?, val place: ApiService.Place) : ViewEffects()

    class ShowDestinationQrCode(val qrCodeUrl: String) : ViewEffects()
  }

  fun onBackPressed() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.GoBack)
    }
  }

  fun clearOriginLocation() {
    viewModelScope.launch {
      _originPlace.value = null
    }
  }

  fun clearDestinationLocation() {
    viewModelScope.launch {
      _destinationPlace.value = null
    }
  }

  fun setOriginLocation(place: Place) {
    viewModelScope.launch {
      _originPlace.value = place
    }
  }

  fun setDestinationLocation(place: Place) {
    viewModelScope.launch {
      _destinationPlace.value = place
    }
  }

  fun estimateFare() {
    viewModelScope.launch(ApiService.coroutineExceptionHandler) {
      try {
        // Without a destination this throws before the loading flag is raised; the finally block
        // still writes false.
        val destinationPlace = checkNotNull(_destinationPlace.value)
        _isLoading.value = true
        val response = fareRepository.calculateUpFrontFare(
          originLocation = location,
          originPlaceId = _originPlace.value?.id,
          destinationPlaceId = checkNotNull(destinationPlace.id),
          fare = fare,
        )
        // A non-2xx response shows the network toast and stops here; the finally block still
        // clears loading.
        if (!response.isSuccessful) {
          showNetworkToast()
          return@launch
        }

        // The destination's coordinates, id and display name are required to build the Place
        // passed to the estimate screen; any of them being null throws.
        val latLang = checkNotNull(destinationPlace.location)
        val tripEstimateResponse = checkNotNull(response.body())
        _viewEffects.send(
          ViewEffects.ShowTripEstimateScreen(
            trip = tripEstimateResponse.trip,
            route = tripEstimateResponse.routes?.get(0),
            place = ApiService.Place(
              place_id = checkNotNull(destinationPlace.id),
              description = checkNotNull(destinationPlace.displayName),
              latLng = ApiService.LatLng(latLang.latitude, latLang.longitude),
            ),
          ),
        )
      } finally {
        _isLoading.value = false
      }
    }
  }

  private fun showNetworkToast() {
    // Sending in its own coroutine lets callers return at once instead of suspending until the
    // rendezvous channel is received.
    viewModelScope.launch(Dispatchers.Main) {
      _viewEffects.send(ViewEffects.ShowNetworkToast)
    }
  }

  fun onQrCodeClicked() {
    // A signed-out user is sent to sign-in and no trip request is made.
    if (!supabaseRepository.isLoggedIn()) {
      viewModelScope.launch {
        _viewEffects.send(ViewEffects.NavigateToSignInScreen)
      }
      return
    }
    viewModelScope.launch(ApiService.coroutineExceptionHandler) {
      // Raised before the request and cleared in finally, so the flag drops even when the request
      // or a null check throws.
      _isGeneratingQRCode.value = true
      try {
        val request = ApiService.CreateTripRequestRequest(
          fare,
          ApiService.LatLng(location.latitude, location.longitude),
        )
        val response = tripRepository.createTripRequest(request)
        if (response.isSuccessful) {
          // A successful response with no body or no trip_request_url throws here instead of
          // emitting an empty QR effect.
          val qrCodeUrl = checkNotNull(response.body()?.trip_request_url)
          _viewEffects.send(ViewEffects.ShowDestinationQrCode(qrCodeUrl))
        } else {
          showNetworkToast()
        }
      } finally {
        _isGeneratingQRCode.value = false
      }
    }
  }

  /**
   * Only the application, fare repository, fare and location come from the caller; the trip and
   * realtime repositories are taken from their getInstance singletons.
   */
  class Factory(
    private val application: Application,
    private val fareRepository: FareRepository,
    private val fare: Fare,
    private val location: Location,
  ) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return TripEstimateSearchViewModel(
        application = application,
        fareRepository = fareRepository,
        fare = fare,
        location = location,
        tripRepository = TripRepository.getInstance(),
        supabaseRepository = SupabaseRealtimeRepository.getInstance(),
      ) as T
    }
  }
}
