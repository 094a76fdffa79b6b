package midanix.ridemeter.screens.fleetmap

import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.getRealtimeStatus
import midanix.ridemeter.repository.SupabaseRealtimeRepository

fun Profile.toFleetUserUiModel(
    presenceMap: Map<String, SupabaseRealtimeRepository.FleetLocationPresence>
): FleetUserUiModel {
    // Any non-null status counts as online; null means offline.
    val realtimeStatus = this.getRealtimeStatus(presenceMap)
    // The name falls back to email when full_name is null.
    return FleetUserUiModel(
        id = id,
        name = full_name ?: email,
        profileImageUrl = profile_photo_url,
        isOnline = realtimeStatus != null,
        phone = phone,
        realtimeStatus = realtimeStatus,
    )
}
