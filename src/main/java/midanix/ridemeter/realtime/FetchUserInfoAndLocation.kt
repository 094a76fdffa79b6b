package midanix.ridemeter.realtime

import android.app.Application
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.tasks.await
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.start_ride.StartRideRepository

/**
 * Loads the profile, then the fleet, then fare info for the device's last known location, in that
 * order.
 */
internal suspend fun fetchUserInfoAndLocation(application: Application) {
    ProfileRepository.getInstance(application).getProfile()
    FleetRepository.getInstance(application).fetchFleet()
    val lastLocation = LocationServices.getFusedLocationProviderClient(application).lastLocation.await()
    StartRideRepository.getInstance(application).fetchFareInfo(lastLocation!!)
}
