/*
 * Publishes each presence list to the repository's state flow as a map keyed by profile_id,
 * replacing the previous map. Entries with a null id share one key, and, as with duplicate ids,
 * the last one wins.
 */
package midanix.ridemeter.realtime

import android.util.Log
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class PresenceDataUpdater(private val repository: SupabaseRealtimeRepository) : suspend (List<SupabaseRealtimeRepository.FleetLocationPresence>) -> Unit {
    override suspend fun invoke(presenceList: List<SupabaseRealtimeRepository.FleetLocationPresence>) {
        Log.d("SupabaseRealtimeRepository", "Received presence data: $presenceList")
        repository._presenceDataStateFlow.value = presenceList.associate { it.profile_id.orEmpty() to it }
    }
}
