/*
 * Shows the go-online button only when offline with a non-null fleet.
 */
package midanix.ridemeter.start_ride

import midanix.ridemeter.api.ApiService

private suspend fun shouldShowGoOnlineButton(
    isOnline: Boolean, fleet: ApiService.Fleet?
) = !isOnline &&
        fleet != null
