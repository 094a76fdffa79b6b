/*
 * Decodes a raw broadcast JSON payload into a Message and sends it into a producer scope. A
 * payload that fails to decode is logged at error level and dropped, so one bad message does not
 * stop later ones.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.decode
import io.github.jan.supabase.logging.LogLevel
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.JsonObject
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class BroadcastMessageCallback(
    private val channel: RealtimeChannel,
    private val scope: ProducerScope<SupabaseRealtimeRepository.Message>,
) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        // The JSON object is turned back into text because this decode call takes a string, and
        // any failure is turned into null rather than thrown.
        val decodedMessage = try {
            channel.supabaseClient.realtime.serializer.decode<SupabaseRealtimeRepository.Message>(
                it.toString(),
            )
        } catch (e: Exception) {
            channel.supabaseClient.realtime.logger.log(
                LogLevel.ERROR,
                e,
            ) { "Couldn't decode $scope as ${SupabaseRealtimeRepository.Message::class.simpleName}. The corresponding handler wasn't called" }
            null
        }
        if (decodedMessage != null) {
            // trySend does not suspend, which this plain callback needs; its result is ignored, so
            // a send that fails, for example into a closed scope, is lost without notice.
            scope.trySend(decodedMessage)
        }
    }
}
