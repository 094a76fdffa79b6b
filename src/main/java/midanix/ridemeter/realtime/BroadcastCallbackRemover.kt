/*
 * Unregisters one broadcast callback from a channel by its id, wrapped as a no-argument function
 * so it can serve as a close handler.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.RealtimeCallbackId
import io.github.jan.supabase.realtime.RealtimeChannel

@OptIn(SupabaseInternal::class)
internal class BroadcastCallbackRemover(
    private val channel: RealtimeChannel,
    private val id: RealtimeCallbackId,
) : () -> Unit {
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
    }
}
