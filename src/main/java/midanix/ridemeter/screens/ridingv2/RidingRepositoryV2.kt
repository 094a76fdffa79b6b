/*
 * Holds the riding screen's navigation state as StateFlows (stops, start point, target stop index,
 * camera mode, guidance flags) and turns that state into a route preview. getRoutePolyline builds
 * the waypoint list, optionally putting the current location first, and calculateRouteForStops
 * sends it with the user's selected fare to the estimateV2 endpoint. It then decodes the returned
 * encoded polyline into a single coloured SubPolyline. resetRepository restores the defaults that
 * the field initializers set. Subclasses can override reset and routing and write the protected
 * flows directly.
 */
package midanix.ridemeter.screens.ridingv2

import android.location.Location
import android.util.Log
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.CameraMode
import midanix.ridemeter.screens.ridingv2.overheadmap.SubPolyline

/**
 * Shared repository for Riding screen state to avoid prop drilling
 */
abstract class RidingRepositoryV2 {
    /**
     * Written only through setIsNavigationActive, which also latches the guidance-used flag.
     */
    private val _isNavigationActive = MutableStateFlow(false)
    val isNavigationActive: StateFlow<Boolean> = _isNavigationActive.asStateFlow()

    protected val _startFromCurrentLocation = MutableStateFlow(true)
    val startFromCurrentLocation: StateFlow<Boolean> = _startFromCurrentLocation.asStateFlow()

    protected val _navigationCurrentLocation = MutableStateFlow<PlaceHistoryItem?>(null)
    val navigationCurrentLocation: StateFlow<PlaceHistoryItem?> = _navigationCurrentLocation.asStateFlow()

    protected val _navigationStops = MutableStateFlow<List<PlaceHistoryItem>>(emptyList())
    val navigationStops: StateFlow<List<PlaceHistoryItem>> = _navigationStops.asStateFlow()

    /**
     * Null means no target stop; the index is not checked against the size of the stops list.
     */
    private val _currentStopIndex = MutableStateFlow<Int?>(null)  // Track which stop user is navigating to
    val currentStopIndex: StateFlow<Int?> = _currentStopIndex.asStateFlow()

    // Guidance usage tracking
    private val _wasGuidanceUsed = MutableStateFlow(false)
    /**
     * Exposed as a plain snapshot, so readers are not notified when it changes.
     */
    val wasGuidanceUsed: Boolean
        get() = _wasGuidanceUsed.value

    private val _cameraMode = MutableStateFlow(CameraMode.OVERVIEW)
    val cameraMode: StateFlow<CameraMode> = _cameraMode.asStateFlow()

    /**
     * Activating sets wasGuidanceUsed, and deactivating leaves it true; only resetRepository or
     * setWasGuidanceUsed clears it.
     */
    fun setIsNavigationActive(active: Boolean) {
        if (active) {
            _wasGuidanceUsed.value = true
        }
        _isNavigationActive.value = active
    }
    
    fun setNavigationStops(stops: List<PlaceHistoryItem>) {
        _navigationStops.value = stops
    }
    
    /**
     * Copies into a new list, because a StateFlow holding the same list object would not emit
     * after an in-place change; duplicate stops are allowed.
     */
    fun addNavigationStop(stop: PlaceHistoryItem) {
        val currentStops = _navigationStops.value.toMutableList()
        currentStops.add(stop)
        _navigationStops.value = currentStops
    }
    
    /**
     * Removes every stop with a matching id; if none matches, the new list is equal to the old one
     * and the StateFlow does not emit.
     */
    fun removeNavigationStop(stop: PlaceHistoryItem) {
        val currentStops = _navigationStops.value.toMutableList()
        currentStops.removeAll { it.id == stop.id }
        _navigationStops.value = currentStops
    }
    
    fun setStartFromCurrentLocation(enabled: Boolean) {
        _startFromCurrentLocation.value = enabled

    }
    
    /**
     * The id carries the current timestamp, so each location update gets a distinct id.
     */
    fun setNavigationCurrentLocation(location: Location?) {
        val currentTime = System.currentTimeMillis()

        if (location != null) {
            val locationItem = PlaceHistoryItem(
                id = "current_location_$currentTime",
                name = "Current Location",
                placeID = null,
                coordinate = ApiService.LatLng(
                    latitude = location.latitude,
                    longitude = location.longitude
                ),
                formattedAddress = "Current Location"
            )
            _navigationCurrentLocation.value = locationItem

        }
        // A null location switches off start-from-current-location but keeps the last stored
        // location item.
        if (location == null) {
            _startFromCurrentLocation.value = false
        }
    }

    fun setCurrentStopIndex(index: Int?) {
        _currentStopIndex.value = index

    }

    /**
     * Returns every flow to the value its field initializer sets, ready for a new ride.
     */
    open fun resetRepository() {
        // Reset shared state
        _currentStopIndex.value = null
        _navigationStops.value = emptyList()
        _isNavigationActive.value = false
        _wasGuidanceUsed.value = false
        _cameraMode.value = CameraMode.OVERVIEW // Default to overview map
        _startFromCurrentLocation.value = true // Default to using current location
        _navigationCurrentLocation.value = null // Will be set when current location is available

    }

    fun setWasGuidanceUsed(wasGuidanceUsed: Boolean) {
        _wasGuidanceUsed.value = wasGuidanceUsed
    }

    fun setCameraMode(mode: CameraMode) {
        _cameraMode.value = mode
    }

    /**
     * Get route polyline for the current navigation destinations
     */
    open suspend fun getRoutePolyline(onlyGetCurrentLocationToFirstStop: Boolean = false): RouteResult {
        // If requesting current location to first stop only
        if (onlyGetCurrentLocationToFirstStop) {
            // Example: with the flag on, a known location and stops [A, B, C], this routes current
            // location to A only; if any condition fails, it returns an empty result with no
            // response.
            return if (_startFromCurrentLocation.value &&
                _navigationCurrentLocation.value != null &&
                _navigationStops.value.isNotEmpty()) {

                val firstStop = _navigationStops.value.first()
                val waypoints = listOf(_navigationCurrentLocation.value!!, firstStop)
                calculateRouteForStops(waypoints)
            } else {
                RouteResult(emptyList(), null)
            }
        }
        
        // If starting from current location, prepend it to the stops
        val allWaypoints = mutableListOf<PlaceHistoryItem>()
        // The current location is added only when the flag is on and a location exists.
        if (_startFromCurrentLocation.value && _navigationCurrentLocation.value != null) {
            allWaypoints.add(_navigationCurrentLocation.value!!)
        }
        allWaypoints.addAll(_navigationStops.value)
        
        // Example: flag off and stops [A] leave one waypoint, so no request is made.
        if (allWaypoints.size < 2) {
            return RouteResult(emptyList(), null)
        }
        
        return calculateRouteForStops(allWaypoints)
    }
    
    /**
     * Calculate route for a list of waypoints
     */
    private suspend fun calculateRouteForStops(waypoints: List<PlaceHistoryItem>): RouteResult {
        if (waypoints.size < 2) return RouteResult(emptyList(), null)
        
        try {
            // Convert waypoints to API format
            val apiWaypoints = waypoints.map { stop ->
                ApiService.Waypoint(
                    location = ApiService.LatLng(stop.coordinate.latitude, stop.coordinate.longitude),
                    place_id = stop.placeID,
                    name = stop.name,
                    formatted_address = stop.formattedAddress
                )
            }
            
            // Get user preferences for fare
            val userPreferencesRepository = DataStoreRepository.getInstance()
            // Suspends until the DataStore emits once and uses that single snapshot.
            val userPreferences = userPreferencesRepository.userPreferencesFlow.first()
            val userFare = userPreferences.selectedFare
            
            // Without a selected fare no request is sent, and the response is null.
            if (userFare == null) {
                return RouteResult(emptyList(), null)
            }
            
            //  Create V2 request with fare field
            val startLocation = apiWaypoints.first()
            val endLocation = apiWaypoints.last()
            // Example: [S, A, B, E] gives start S, end E and waypoints [A, B]; with exactly two
            // points, waypoints is null rather than an empty list.
            val intermediateWaypoints = if (apiWaypoints.size > 2) {
                apiWaypoints.subList(1, apiWaypoints.size - 1)
            } else null
            
            val estimateRequest = ApiService.EstimateV2Request(
                start_location = startLocation,
                end_location = endLocation,
                waypoints = intermediateWaypoints,
                fare = userFare // Include the fare field
            )

            val apiService = ApiService.getInstance()
            val response = apiService.estimateV2(estimateRequest)
            
            if (response.isSuccessful) {
                // The first non-null field among the four polyline fields is used.
                val tripPreview = response.body()?.trip_preview
                //  Get the actual route polyline from trip_preview
                val encodedPolyline = tripPreview?.encoded_polyline_locations 
                    ?: tripPreview?.route 
                    ?: tripPreview?.polyline 
                    ?: tripPreview?.route_polyline
                
                if (encodedPolyline != null) {
                    // Decodes the Google encoded-polyline string into a list of LatLng points.
                    val decodedPath = PolyUtil.decode(encodedPolyline)

                    if (decodedPath.isNotEmpty()) {
                        // The literal is a Long above Int.MAX_VALUE, and toInt keeps the ARGB bit
                        // pattern.
                        val routeColorANDRoid = 0xFF009688.toInt()
                        return RouteResult(
                            polylines = listOf(SubPolyline(decodedPath, routeColorANDRoid)),
                            response = response // Store trip preview data
                        )
                    }
                }
            }

            // A failed call, or a missing or empty polyline, still returns the response so the
            // caller can read its status or body.
            return RouteResult(emptyList(), response)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the general Exception catch
            // below.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and falls through to an empty result with a null
            // response.
            Log.e("RidingRepositoryV2", "Route lookup failed", e)
            // Route lookup failures yield an empty result
        }
        
        return RouteResult(emptyList(), null)
    }
}
