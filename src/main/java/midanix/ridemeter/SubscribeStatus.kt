/*
 * Opens the realtime channel for the given profile and fleet, then suspends until its status
 * reports SUBSCRIBED.
 */
package midanix.ridemeter

import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.first

internal suspend fun FleetService.subscribeStatus(
  nonNullProfileId: String,
  nonNullFleetId: String,
): RealtimeChannel.Status =
  supabaseRepository
    .realtimeChannel(
      nonNullProfileId,
      nonNullFleetId,
    ).status
    .first {
      (it == RealtimeChannel.Status.SUBSCRIBED)
        .also { subscribed ->
          if (subscribed) {
            // Runs once per call, because first stops collecting at the matching emission.
            RealtimeConnectionFunnel.realtimeSubscribed()
          }
        }
    }
