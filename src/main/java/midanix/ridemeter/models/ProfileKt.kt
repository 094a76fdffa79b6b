/*
 * Adds a presence lookup for profiles and a fixed sample profile for previews.
 */
@file:JvmName("ProfileKt")

package midanix.ridemeter.models

import midanix.ridemeter.repository.SupabaseRealtimeRepository

/**
 * Returns null when no presence entry is keyed by this profile's id.
 */
fun Profile.getRealtimeStatus(presence: Map<String, SupabaseRealtimeRepository.FleetLocationPresence>) =
    presence[id]

val composablePreviewUser = Profile(
    id = "123",
    email = "alex@example.com",
    phone = "+1234567890",
    full_name = "Alex",
    taxi_company_name = "hi",
    is_meter_pro_enabled = true,
    has_uploaded_initial_trips = true,
    is_ad_free_enabled = false,
)
