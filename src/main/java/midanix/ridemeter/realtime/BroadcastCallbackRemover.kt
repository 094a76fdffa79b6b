package midanix.ridemeter.realtime

import io.github.jan.supabase.realtime.RealtimeChannel

internal class BroadcastCallbackRemover(
    private val channel: RealtimeChannel,
    private val id: Long,
) : () -> Unit {
    /**
     * Removes only the callback registered under this id.
     */
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
    }
}
