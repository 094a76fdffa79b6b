/*
 * Shows the go-offline button only when online with a non-null fleet.
 */
package midanix.ridemeter.start_ride

import midanix.ridemeter.api.ApiService

private suspend fun shouldShowGoOfflineButton(
    isOnline: Boolean, fleet: ApiService.Fleet?
) = isOnline &&
        fleet != null
