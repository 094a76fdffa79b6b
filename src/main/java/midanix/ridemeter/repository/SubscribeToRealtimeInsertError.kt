/*
 * Handles failures on the realtime insert stream: it logs them through the Sentry Logcat adapter
 * and reports them, without rethrowing or emitting anything.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.realtime.PostgresAction
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.logging.SentryCrashReporter

internal suspend fun subscribeToRealtimeInsertError(
    collector: FlowCollector<PostgresAction.Insert>,
    throwable: Throwable
) {
    SentryLogcatAdapter.e("SupabaseRealtimeRepository", "Error receiving dispatch", throwable)
    SentryCrashReporter.report(throwable)
}
