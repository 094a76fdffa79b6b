/*
 * Holds the shared state of a ride as a process-wide singleton and passes it between producers and
 * screens. Callers push values through setters, and observers read them back as read-only
 * StateFlows that replay the latest value. resetRepository returns every state to its empty value.
 * One-off effects go through a channel instead, so each is delivered once rather than replayed:
 * stopping the service, dropping a destination pin, marking guidance used and adding tolls.
 * TripIdFlow turns a completed trip id into a stored Trip on the IO dispatcher, and calculateRoute
 * forwards a route request to ApiService.
 */
package midanix.ridemeter.riding

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.pro.InAppPurchaseUtil

import retrofit2.Response

class RidingRepository private constructor() {
	companion object {
		private var ridingRepository: RidingRepository? = null

		/**
		 * Creates the instance on the first call and returns that same instance on later calls.
		 */
		fun getInstance(): RidingRepository {
			if (ridingRepository == null) {
				ridingRepository = RidingRepository()
			}

			return checkNotNull(ridingRepository)
		}
	}

	private val _updateMeterViewEvent = MutableStateFlow<UpdateMeterFragmentViewEvent?>(null)
	val updateMeterViewEvent: StateFlow<UpdateMeterFragmentViewEvent?> = _updateMeterViewEvent.asStateFlow()

	private val _rideService = MutableStateFlow<RideService?>(null)
	val rideService: StateFlow<RideService?> = _rideService.asStateFlow()

	private val _feeLineItems = MutableStateFlow<List<FeeLineItem>?>(null)
	val feeLineItems: StateFlow<List<FeeLineItem>?> = _feeLineItems.asStateFlow()

	private val _locationList = MutableStateFlow(emptyList<LatLng>())
	val locationList: StateFlow<List<LatLng>> = _locationList.asStateFlow()

	/**
	 * Holds the latest completed trip id; showCompletedTrip collects it eagerly, so the lookup
	 * runs even when nothing observes it.
	 */
	private val _showCompletedTrip = MutableStateFlow<String?>(null)

	// Looks up the stored trip for each completed trip id
	val showCompletedTrip: StateFlow<Trip?> = TripIdFlow(_showCompletedTrip)
			.stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.Eagerly, null)


	/**
	 * A rendezvous channel: each send suspends until a collector takes the effect, and
	 * receiveAsFlow hands each effect to one collector only.
	 */
	private val _viewEffects = Channel<ViewEffects>()
	val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

	sealed class ViewEffects {
		class AddRouteTollsEvent(val routeResponse: ApiService.RouteData?) : ViewEffects()
		class DropDestinationPinEvent(val destination: LatLng) : ViewEffects()
		data object StopService : ViewEffects()
		data object GuidanceUsed : ViewEffects()
	}

	fun onUpdateMeterViewEvent(updateEvent: UpdateMeterFragmentViewEvent) {
		_updateMeterViewEvent.value = updateEvent
	}

	fun setRideService(rideService: RideService) {
		_rideService.value = rideService

		// Fees follow the selected fare only when Pro is enabled; otherwise feeLineItems keeps its
		// previous value.
		if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
			_feeLineItems.value = rideService.selectedFare?.fees
		}
	}

	fun updateLocationList(locationList: List<LatLng>) {
		_locationList.value = locationList
	}

	fun onTripCompleted(tripId: String) {
		_showCompletedTrip.value = tripId
	}

	fun resetRepository() {
		_updateMeterViewEvent.value = null
		_rideService.value = null
		_locationList.value = emptyList()
		_showCompletedTrip.value = null
		_feeLineItems.value = null
	}

	fun stopService() {
		// Sending from a new Main-scope coroutine lets a non-suspending caller queue the effect,
		// which waits there until it is collected.
		CoroutineScope(Dispatchers.Main).launch {
			_viewEffects.send(ViewEffects.StopService)
		}
	}

	fun updateDestination(destinationLocation: LatLng) {
		CoroutineScope(Dispatchers.Main).launch {
			_viewEffects.send(ViewEffects.DropDestinationPinEvent(destinationLocation))
		}
	}

	fun onGuidanceUsed() {
		CoroutineScope(Dispatchers.Main).launch {
			_viewEffects.send(ViewEffects.GuidanceUsed)
		}
	}

	suspend fun calculateRoute(id: String, startLocation: LatLng): Response<ApiService.RouteResponse> {
		return ApiService.getInstance().calculateRoute(
				ApiService.CalculateRouteRequest(
						ApiService.LatLng(startLocation.latitude, startLocation.longitude),
						null,
						null,
						id
				)
		)
	}

	fun sendTollInfoToService(response: ApiService.RouteData?) {
		CoroutineScope(Dispatchers.Main).launch {
			_viewEffects.send(ViewEffects.AddRouteTollsEvent(response))
		}
	}

	/**
	 * Sets the fees directly, without the Pro check that setRideService applies.
	 */
	fun sendFeeLineItemsToService(fees: List<FeeLineItem>) {
		_feeLineItems.value = fees
	}
}
