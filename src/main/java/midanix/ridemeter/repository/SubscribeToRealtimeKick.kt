/*
 * Handles a kick broadcast: kicks aimed at another profile id are ignored; for this one, presence
 * is untracked and fleet sharing is switched off.
 */
package midanix.ridemeter.repository

import android.util.Log
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.launch

internal suspend fun subscribeToRealtimeKick(
    kick: SupabaseRealtimeRepository.Kick,
    profileId: String,
    channel: RealtimeChannel,
    repository: SupabaseRealtimeRepository
) {
    if (kick.targetKey != profileId) return

    Log.d("SupabaseRealtimeRepository", "Received kick for this device")
    // Untrack presence
    channel.untrack()
    // Stop sharing
    repository.scope.launch {
        repository.dataStoreRepository.setIsSharingWithFleet(false)
        AnalyticsRepository.instance.track("user_kicked_from_fleet")
    }
}
