/*
 * Reports a failure raised while receiving realtime Messages. The error is written to Logcat at
 * error level and recorded in Crashlytics. Nothing is emitted to the collector.
 */
package midanix.ridemeter.realtime

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class MessageErrorLogger {
    suspend operator fun invoke(collector: FlowCollector<SupabaseRealtimeRepository.Message>, e: Throwable) {
        Log.e("SupabaseRealtimeRepository", "Error receiving message", e)
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
