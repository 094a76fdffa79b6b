/*
 * Builds MeterViewModel for a ViewModelProvider, passing it the shared repository instances from
 * each getInstance call. The fleet engine manager comes from getInstanceOrNull, so the view model
 * can receive null there. Any other requested class is rejected with IllegalArgumentException.
 */
package midanix.ridemeter.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import midanix.ridemeter.fleetengine.FleetEngineServiceManager
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.ReviewPromptRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository

class MeterViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel itself, and the unchecked
        // cast to T still holds because MeterViewModel is a subtype of it.
        if (modelClass.isAssignableFrom(MeterViewModel::class.java)) {
            // All arguments but reviewPromptRepository are positional, so their order must match
            // the constructor's parameter order.
            return MeterViewModel(
                DispatchRepository.getInstance(),
                FleetEngineServiceManager.getInstanceOrNull(),
                FleetRepository.getInstance(),
                ProfileRepository.getInstance(),
                RemoteConfigRepository.getInstance(),
                ScheduledRideRepository.getInstance(),
                SubscriptionRepository.getInstance(),
                SupabaseRealtimeRepository.getInstance(),
                TripRepository.getInstance(),
                reviewPromptRepository = ReviewPromptRepository.getInstance()
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
