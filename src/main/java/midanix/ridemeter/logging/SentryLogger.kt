package midanix.ridemeter.logging

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Handles Sentry breadcrumb logging.
 */
object SentryLogger {

    /**
     * Add a debug breadcrumb to Sentry.
     */
    fun d(message: String) = addBreadcrumb(message, SentryLevel.DEBUG)

    /**
     * Add an error breadcrumb to Sentry.
     */
    fun e(message: String) = addBreadcrumb(message, SentryLevel.ERROR)

    /**
     * All log breadcrumbs share the app.log category, which keeps them apart from analytics and
     * feature breadcrumbs.
     */
    private fun addBreadcrumb(message: String, level: SentryLevel) {
        Breadcrumb().apply {
            this.level = level
            this.category = "app.log"
            this.message = message
            // Added only after level, category and message are set.
            Sentry.addBreadcrumb(this)
        }
    }

    /**
     * A debug breadcrumb under its own category, with the given data attached.
     */
    fun addBreadcrumbWithTags(category: String, message: String, data: Map<String, String>) {
        Breadcrumb().apply {
            this.level = SentryLevel.DEBUG
            this.category = category
            this.message = message
            data.forEach { (key, value) -> setData(key, value) }
            Sentry.addBreadcrumb(this)
        }
    }
}
