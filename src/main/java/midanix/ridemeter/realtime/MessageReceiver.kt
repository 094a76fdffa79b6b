/*
 * Forwards each received realtime Message to the repository's view-effects channel, wrapped as a
 * PlayMessage effect, after logging it at debug level.
 */
package midanix.ridemeter.realtime

import android.util.Log
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class MessageReceiver(private val repository: SupabaseRealtimeRepository) {
    suspend operator fun invoke(message: SupabaseRealtimeRepository.Message) {
        Log.d("FleetService", "Received message: $message")
        repository._viewEffects.send(SupabaseRealtimeRepository.ViewEffects.PlayMessage(message))
    }
}
