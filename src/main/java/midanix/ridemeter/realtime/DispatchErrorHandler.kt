/*
 * Handles an error from the insert-dispatch flow by logging it to Logcat and recording it in
 * Crashlytics as a non-fatal exception; nothing is emitted to the collector it receives.
 */
package midanix.ridemeter.realtime

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class DispatchErrorHandler : suspend (FlowCollector<PostgresAction.Insert>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<PostgresAction.Insert>, e: Throwable) {
        Log.e("SupabaseRealtimeRepository", "Error receiving dispatch", e)
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
