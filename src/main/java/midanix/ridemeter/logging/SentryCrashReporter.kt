package midanix.ridemeter.logging

import io.sentry.Sentry
import java.util.concurrent.CancellationException

/**
 * Reports crashes and captures remote config context in Sentry.
 */
object SentryCrashReporter {

    /**
     * Report a crash to Sentry with remote config context.
     *
     * @param exception The exception to report
     */
    fun report(exception: Throwable) {
        // The check also matches subclasses, so coroutine cancellations, which use this type, are
        // never reported.
        if (exception is CancellationException) {
            return // Ignore cancellations
        }

        // Capture current remote config values for context
        try {
            // Runs before capture so the event carries the remote config context.
            SentryRemoteConfigContext.captureRemoteConfigContext()
        } catch (e: Exception) {
            // Don't let our context capture break the crash reporting
        }

        // Report to Sentry
        Sentry.captureException(exception)
    }

    /**
     * Report a test crash to Sentry without throwing it.
     */
    fun triggerTestCrashReportOnly(message: String) {
        // The exception is built but never thrown, so the app keeps running.
        report(RuntimeException(message))
    }

}
