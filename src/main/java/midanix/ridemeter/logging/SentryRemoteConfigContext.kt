package midanix.ridemeter.logging

import io.sentry.Sentry
import midanix.ridemeter.repository.RemoteConfigRepository

/**
 * Captures Remote Config values as Sentry context.
 */
object SentryRemoteConfigContext {

    /**
     * Capture all current Remote Config values as a Sentry context.
     * Should be called before reporting any crash to Sentry.
     */
    fun captureRemoteConfigContext() {
        // A failure is kept as an error breadcrumb so that crash reporting still goes ahead.
        try {
            val remoteConfigValues = RemoteConfigRepository.instance.getAllRemoteConfigValues()

            // An empty map leaves any earlier remote_config context on the scope unchanged.
            if (remoteConfigValues.isNotEmpty()) {
                // The scope persists, so this context also attaches to later events, not only the
                // next crash.
                Sentry.configureScope { scope ->
                    scope.contexts.set("remote_config", remoteConfigValues)
                }
            }
        } catch (e: Exception) {
            // Don't let our context capture break the crash reporting
            SentryLogger.e("Failed to capture remote config context: ${e.message}")
        }
    }

}
