/*
 * Bridges a channel's broadcast callbacks into a producer scope, where each broadcast for the
 * event is decoded and sent on while the callback stays registered.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import midanix.ridemeter.repository.SupabaseRealtimeRepository

@OptIn(SupabaseInternal::class)
internal suspend fun ProducerScope<SupabaseRealtimeRepository.Message>.produceBroadcasts(
    channel: RealtimeChannel,
    event: String,
) {
    val id =
        channel.callbackManager.addBroadcastCallback(
            event,
            BroadcastMessageCallback(channel, this),
        )
    // awaitClose suspends until the producer is closed or cancelled and only then runs the
    // remover, so the callback lives exactly as long as the flow.
    awaitClose(BroadcastCallbackRemover(channel, id))
}
