package midanix.ridemeter.realtime

import android.app.Application
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.tasks.await
import midanix.ridemeter.models.Location
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.StartRideRepository

/**
 * Loads the profile, then the fleet, then fare info for the device's last known location (none if
 * there is no cached fix), in that order.
 */
internal suspend fun fetchUserInfoAndLocation(application: Application) {
    ProfileRepository.getInstance().getProfile()
    FleetRepository.getInstance().fetchFleet()
    val lastLocation = LocationServices.getFusedLocationProviderClient(application).lastLocation.await()
    StartRideRepository.getInstance().fetchFareInfo(lastLocation?.let { Location(it.latitude, it.longitude) })
}
