/*
 * Trip estimate search needs a saved location and a selected service with at least one option.
 */
package midanix.ridemeter.start_ride

import android.location.Location

import midanix.ridemeter.models.RideService

private suspend fun shouldShowTripEstimateSearch(
    userLastSavedLocation: Location?, selectedService: RideService?
) = userLastSavedLocation != null &&
        selectedService != null &&
        selectedService.options.isNotEmpty()
