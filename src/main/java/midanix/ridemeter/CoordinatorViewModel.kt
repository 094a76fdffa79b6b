/*
 * Turns UI requests into one-shot navigation events and view effects, which the UI receives by
 * collecting the exposed flows, and tracks a loading flag for the one network call. Nearly every
 * method launches a coroutine in viewModelScope that only sends an event into a channel.
 * createTrip is the exception: on the IO dispatcher it requests an up-front fare from
 * StartRideRepository. A failed response becomes a network toast effect, and a successful one
 * becomes a trip-estimate navigation event. isLoading stays true for the whole call.
 */
package midanix.ridemeter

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
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.start_ride.StartRideRepository

class CoordinatorViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Returns a CoordinatorViewModel whatever modelClass is requested, so the cast to T is
     * unchecked.
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CoordinatorViewModel(application) as T
        }
    }
    /**
     * A default Channel is rendezvous, so each send suspends until a collector takes the event,
     * and events are not replayed. receiveAsFlow hands each event to only one collector.
     */
    private val _navigationEvents = Channel<NavigationEvent>()
    val navigationEvents: Flow<NavigationEvent> = _navigationEvents.receiveAsFlow()

    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    /**
     * A StateFlow, so a new collector gets the current value at once. Only createTrip changes it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun onTripOptionsScreenRequested(trip: Trip, shouldNavigateToTabsAfterClose: Boolean) {
        viewModelScope.launch {
            _navigationEvents.send(NavigationEvent.NavigateToSendReceiptScreen(trip, shouldNavigateToTabsAfterClose))
        }
    }

    fun navigateToProfileScreen() {
        viewModelScope.launch {
            _navigationEvents.send(NavigationEvent.NavigateToProfileScreen)
        }
    }

    fun navigateToSignInScreen(
        navigateBackAfterSignIn: Boolean = false
    ) {
        viewModelScope.launch {
            _navigationEvents.send(NavigationEvent.NavigateToSignInScreen(navigateBackAfterSignIn))
        }
    }

    /**
     * The location may be null and is passed through unchanged, as are the defaults of no dispatch
     * and false.
     */
    fun startRideService(
        rideService: RideService,
        location: Location?,
        dispatch: Dispatch? = null,
        wasNavigationUsed: Boolean = false
    ) {

        viewModelScope.launch {
            _navigationEvents.send(
                NavigationEvent.StartRideService(
                    rideService = rideService,
                    location = location,
                    dispatch = dispatch,
                    wasNavigationUsed = wasNavigationUsed

                )
            )

        }
    }

    fun navigateToFleetTab() {
        viewModelScope.launch {
            _navigationEvents.send(
                NavigationEvent.NavigateToFleetTab
            )
        }
    }

    fun navigateToDispatchPickUpScreen(dispatch: Dispatch) {
        viewModelScope.launch {
            _navigationEvents.send(
                NavigationEvent.NavigateToDispatchPickUpScreen(dispatch)
            )
        }
    }

    fun createTrip(
        application: Application,
        location: Location,
        originPlace: Place?,
        destinationPlace: Place,
        fare: Fare
    ) {

        // The exception handler receives anything thrown here, including the IllegalStateException
        // from each checkNotNull when the destination id or name, or the response body, is null.
        viewModelScope.launch(
            Dispatchers.IO + ApiService.coroutineExceptionHandler
        ) {
            try {
                // Set inside try so the finally block clears it even when the repository call or a
                // checkNotNull throws.
                _isLoading.value = true // Start loading

                val response = StartRideRepository.getInstance(application).calculateUpFrontFare(
                    location,
                    originPlace?.id,
                    checkNotNull(destinationPlace.id),
                    fare
                )

                // On an unsuccessful response the method shows the toast and returns. The finally
                // block still resets isLoading.
                if (!response.isSuccessful) {
                    showNetworkToast()
                    return@launch
                }

                val uploadTripResponse = checkNotNull(response.body())
                // Only the destination's id and display name are carried to the estimate screen.
                val destination = ApiService.Place(
                    checkNotNull(destinationPlace.id),
                    checkNotNull(destinationPlace.displayName)
                )
                sendToTripEstimateScreen(uploadTripResponse.trip, destination)
            } finally {
                _isLoading.value = false // Stop loading
            }
        }
    }

    /**
     * Called from createTrip's IO coroutine. Because send suspends until the event is collected,
     * isLoading stays true until the UI takes the event.
     */
    suspend fun sendToTripEstimateScreen(trip: Trip, destination: ApiService.Place) {
        _navigationEvents.send(
            NavigationEvent.NavigateToTripEstimateScreen(trip, destination)
        )
    }

    private fun showNetworkToast() {
        // Runs as a separate coroutine on Main, so createTrip returns without waiting. The loading
        // flag can therefore clear before the toast effect is delivered.
        viewModelScope.launch(Dispatchers.Main) {
            _viewEffects.send(ViewEffects.ShowNetworkToast)
        }
    }

    fun showLocationPermissionsFragment() {
        viewModelScope.launch {
            _navigationEvents.send(
                NavigationEvent.NavigateToLocationPermissionScreen
            )
        }
    }

    /**
     * Sealed, so a when over these events can be checked for exhaustiveness. Events without data
     * are singletons.
     */
    sealed class NavigationEvent {
        class NavigateToSendReceiptScreen(
            val trip: Trip,
            val shouldNavigateToTabeAfterClose: Boolean
        ): NavigationEvent()

        class NavigateToSignInScreen(
            val navigateBackAfterSignIn: Boolean,
        ): NavigationEvent()

        class StartRideService(
            val rideService: RideService,
            val location: Location?,
            val dispatch: Dispatch?,
            val wasNavigationUsed: Boolean
        ): NavigationEvent()

        data object NavigateToLocationPermissionScreen: NavigationEvent()

        class NavigateToDispatchPickUpScreen(
            val dispatch: Dispatch
        ): NavigationEvent()

        data object NavigateToFleetTab: NavigationEvent()

        data object NavigateToProfileScreen: NavigationEvent()

        class NavigateToTripEstimateScreen(
            val trip: Trip,
            val destination: ApiService.Place
        ): NavigationEvent()
    }

    /**
     * ShowNetworkToast is currently the only effect. It is sent only when the fare request fails.
     */
    sealed class ViewEffects {
        object ShowNetworkToast: ViewEffects()
    }
}
