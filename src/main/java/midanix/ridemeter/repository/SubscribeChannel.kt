package midanix.ridemeter.repository

import io.github.jan.supabase.realtime.RealtimeChannel

/** Subscribe to the channel, suspending until subscribed. */
internal suspend fun subscribeChannel(channel: RealtimeChannel) {
    // Returns only once the channel reports subscribed, so callers can rely on it being joined.
    channel.subscribe(blockUntilSubscribed = true)
}
