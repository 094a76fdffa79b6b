/*
 * Handles failures on the realtime kick stream by logging them through the Sentry Logcat adapter
 * and reporting them, without rethrowing.
 */
package midanix.ridemeter.repository

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.logging.SentryCrashReporter

internal suspend fun subscribeToRealtimeKickError(
    collector: FlowCollector<SupabaseRealtimeRepository.Kick>,
    throwable: Throwable
) {
    SentryLogcatAdapter.e("SupabaseRealtimeRepository", "Error receiving kick", throwable)
    SentryCrashReporter.report(throwable)
}
