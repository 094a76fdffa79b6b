/*
 * Holds one fleet member's display data; photo, phone and realtime location presence may each be
 * null.
 */
package midanix.ridemeter.screens.fleetmap

import midanix.ridemeter.repository.SupabaseRealtimeRepository

data class FleetUserUiModel(
    val id: String,
    val displayName: String,
    val profilePhotoUrl: String?,
    val isOnline: Boolean,
    val phone: String?,
    val presence: SupabaseRealtimeRepository.FleetLocationPresence?,
)
