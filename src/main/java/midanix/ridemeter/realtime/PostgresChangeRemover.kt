/*
 * Undoes a Postgres change subscription by first dropping the callback by its id and then removing
 * the join config from the channel.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeCallbackId
import io.github.jan.supabase.realtime.RealtimeChannel

@OptIn(SupabaseInternal::class)
internal class PostgresChangeRemover(
    private val channel: RealtimeChannel,
    private val id: RealtimeCallbackId,
    private val config: PostgresJoinConfig,
) : () -> Unit {
    override fun invoke() {
        // The id must be the one returned by addPostgresCallback, and the config must be the one
        // used there, or the wrong registration is removed.
        channel.callbackManager.removeCallbackById(id)
        // removePostgresChange is a member extension of RealtimeChannel
        with(channel) { removePostgresChange(config) }
    }
}
