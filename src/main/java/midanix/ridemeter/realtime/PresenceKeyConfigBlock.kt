/*
 * Presence join configuration that makes the profile id this client's presence key.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.realtime.PresenceJoinConfig

internal class PresenceKeyConfigBlock(private val profileId: String) : (PresenceJoinConfig) -> Unit {
    override fun invoke(config: PresenceJoinConfig) {
        config.key = profileId
    }
}
