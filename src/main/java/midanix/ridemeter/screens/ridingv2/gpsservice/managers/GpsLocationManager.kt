/*
 * Turns fused-location fixes into a ride path and a running distance. Each fix is dropped,
 * buffered or accepted depending on its reported accuracy. Accepted fixes are appended to the
 * point list and add their distance from the previous accepted fix. initLocationManagement must
 * run before startLocationManagement, and destroyLocationManagement stops updates. The point list
 * is guarded by synchronized(this) because saveState reads it on an IO coroutine while callbacks
 * arrive on the main looper.
 */
package midanix.ridemeter.screens.ridingv2.gpsservice.managers

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import midanix.ridemeter.models.LocationTrackingState
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository

class GpsLocationManager(
    private val meterRidingRepository: MeterRidingRepository,
    private val rideStateDataStore: RideStateDataStore,
    serviceJob: Job
) {

    /**
     * Children of serviceJob, so cancelling that job also cancels pending saves, restores and
     * clears.
     */
    private val dataStoreScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * setIntervalMillis replaces the builder's 100 ms with 1 s. Fixes come at least 500 ms apart,
     * after at least 5 m of movement, and may be batched for up to 2 s.
     */
    private val locationRequest: LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 100L)
            .setMaxUpdateDelayMillis(2.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setIntervalMillis(1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setMinUpdateIntervalMillis(500L)
            .setMinUpdateDistanceMeters(5f)
            .build()

    private val locationCallback: LocationCallback =
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    onLocationChanged(location)
                }
            }
        }

    private var locations: MutableList<LatLng> = mutableListOf()

    var mostRecentLocation: Location? = null

    private var totalMeters = 0f

    /**
     * Accuracy at or below this value is accepted directly. Above it, up to
     * veryInaccurateGpsThreshold, the fix is buffered. Anything worse is dropped.
     */
    private var gpsAccuracyThreshold: Int = 50
    private val inaccurateLocations = mutableListOf<Location>()
    /**
     * Wall-clock time of the last accepted point. It starts at 0, so the elapsed time before the
     * first acceptance is very large.
     */
    private var mostRecentAccurateTime = 0L
    private val inaccurateLocationTimeThreshold = 20000 // 20 seconds
    private val inaccurateLocationDistanceThreshold = 150 // 150 meters
    private val veryInaccurateGpsThreshold = 150

    fun setGpsAccuracyThreshold(gpsAccuracyThreshold: Int) {
        this.gpsAccuracyThreshold = gpsAccuracyThreshold
    }

    fun getTotalMeters(): Float = totalMeters

    fun setTotalMeters(meters: Float) {
        totalMeters = meters
    }

    fun setLocations(locationList: List<LatLng>) {
        synchronized(this) {
            locations = locationList.toMutableList()
        }
    }

    fun getLocationsList(): List<LatLng> = synchronized(this) { locations.toList() }

    fun getEncodedPolyline(): String = synchronized(this) {
        PolyUtil.encode(locations)
    }

    fun initLocationManagement(context: Context) {
        // Repeat calls are harmless. Without this call, the start call does nothing because the
        // client is null.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationManagement() {
        try {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper(),
            )
        } catch (_: SecurityException) {
            // Without location permission no updates arrive; the permission notification is up.
        }
    }

    /**
     * After this, initLocationManagement must be called again before updates can restart.
     */
    fun destroyLocationManagement() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        fusedLocationClient = null
    }

    fun onLocationChanged(location: Location) {
        // Clearing mostRecentLocation means the first accepted fix after a pause adds no distance,
        // so movement during the pause is not counted.
        if (meterRidingRepository.isPaused ||
            meterRidingRepository.isWaiting.value
        ) {
            mostRecentLocation = null
            inaccurateLocations.clear()
            return
        }
        // The accuracy is reported even when this fix is dropped below.
        meterRidingRepository.updateGPSAccuracy(location.accuracy)

        if (location.accuracy > veryInaccurateGpsThreshold) {
            return
        }

        if (location.accuracy > gpsAccuracyThreshold) {
            inaccurateLocations.add(location)
            val timeSinceLastAccurate = System.currentTimeMillis() - mostRecentAccurateTime
            // When mostRecentLocation is null the distance is 0, so buffered fixes can never be
            // committed until an accurate fix has been accepted. With threshold 50, a fix at
            // accuracy 80 that is 200 m away, 25 s after the last acceptance, commits the smoothed
            // buffer.
            val distanceFromLast = mostRecentLocation?.distanceTo(location) ?: 0f
            if (timeSinceLastAccurate > inaccurateLocationTimeThreshold && distanceFromLast > inaccurateLocationDistanceThreshold) {
                val smoothedLocation = smoothInaccurateLocations()
                if (smoothedLocation != null) {
                    updateLocation(smoothedLocation)
                }
            }
        } else {
            updateLocation(location)
        }
    }

    /**
     * Computes an inverse-accuracy weighted mean of the buffered fixes. For example, latitude 10
     * at accuracy 60 and latitude 12 at accuracy 120 gives (10/60 + 12/120) / (1/60 + 1/120) ≈
     * 10.67.
     */
    private fun smoothInaccurateLocations(): Location? {
        var totalLat = 0.0
        var totalLng = 0.0
        var numWeights = 0f
        inaccurateLocations.forEach {
            // Worked example: accuracy 75 gives weight 1/75, and accuracy 100 gives 1/100, so
            // less accurate fixes count for less. Buffered fixes are always above the threshold,
            // so each weight is above 0.
            val weight = 1f / it.accuracy
            numWeights += weight
            totalLat += it.latitude * weight
            totalLng += it.longitude * weight
        }
        // The sum is zero only when the buffer is empty, and then the result is null. In
        // onLocationChanged a fix has just been added, so the buffer is not empty there.
        if (numWeights > 0) {
            val latLng = totalLat / numWeights
            val lngLng = totalLng / numWeights
            // Only latitude and longitude are set on the new location.
            val newLocation = Location("")
            newLocation.latitude = latLng
            newLocation.longitude = lngLng

            return newLocation
        }
        return null
    }

    private fun updateLocation(newLocation: Location) {
        // Adds the straight-line distance between consecutive accepted points. For example, three
        // points 10 m apart total 20 m.
        mostRecentLocation?.let {
            val distance = it.distanceTo(newLocation)
            totalMeters += distance
        }

        synchronized(this) {
            locations.add(LatLng(newLocation.latitude, newLocation.longitude))
        }
        mostRecentLocation = newLocation
        mostRecentAccurateTime = System.currentTimeMillis()
        // Accepting a point resets the inaccuracy buffer and the 20-second timer.
        inaccurateLocations.clear()
    }

    fun saveState() {
        // Values are read when the coroutine runs, not when saveState is called.
        dataStoreScope.launch {
            val locationState = LocationTrackingState(
                encodedPolyline = getEncodedPolyline(),
                totalMeters = getTotalMeters(),
                lastLatitude = mostRecentLocation?.latitude,
                lastLongitude = mostRecentLocation?.longitude,
            )
            rideStateDataStore.saveLocationState(locationState)
        }
    }

    fun maybeRestoreSavedState() {
        dataStoreScope.launch {
            try {
                // Reads only the first stored value. If it is null, nothing is restored.
                val saved = rideStateDataStore.locationState.first()
                    ?: return@launch

                // An empty polyline leaves the current point list unchanged.
                if (saved.encodedPolyline.isNotEmpty()) {
                    val decoded = PolyUtil.decode(saved.encodedPolyline)
                    setLocations(decoded)
                }
                setTotalMeters(saved.totalMeters)
                val lat = saved.lastLatitude
                val lng = saved.lastLongitude
                // Restoring the last position means the next accepted fix adds its distance from
                // where the saved ride ended.
                if (lat != null && lng != null) {
                    mostRecentLocation = Location("").apply {
                        latitude = lat
                        longitude = lng
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    fun clearSavedState() {
        // Stores a default LocationTrackingState. The in-memory points and distance are left
        // unchanged.
        dataStoreScope.launch {
            try {
                val cleared = LocationTrackingState()
                rideStateDataStore.saveLocationState(cleared)
            } catch (_: Exception) {
            }
        }
    }

    companion object
}
