/*
 * Sends analytics events and user data to Firebase Analytics through one shared instance, which
 * initialize must create before instance or the no-argument getInstance is used. track prefixes
 * each event with the open dialog's tag, or else the screen's tag, and runs it through
 * AnalyticsNameAbbreviator. It then logs the event to Logcat, to Firebase with its properties as a
 * typed Bundle, and to the Sentry integration. Every name is cleaned by sanitizeName first.
 */
package midanix.ridemeter.repository

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONObject
import midanix.ridemeter.common.util.AnalyticsNameAbbreviator
import midanix.ridemeter.logging.SentryAnalyticsIntegration

class AnalyticsRepository(
    private val firebaseAnalytics: FirebaseAnalytics
) {

    fun setCurrentScreen(screenTestTag: String) {
        currentScreenTestTag = screenTestTag
    }

    companion object {
        @Volatile
        private var INSTANCE: AnalyticsRepository? = null
        val instance: AnalyticsRepository
            /**
             * The getter calls the no-argument getInstance, so reading it before initialize
             * throws.
             */
            @JvmName("instance") get() = getInstance()

        fun initialize(application: Application) {
            getInstance(application)
        }

        fun getInstance(): AnalyticsRepository {
             return INSTANCE ?: throw IllegalStateException("AnalyticsRepository must be initialized with Application context")
        }

        internal fun getInstance(application: Application? = null): AnalyticsRepository {
            // The unlocked read keeps the usual path cheap. The second read inside the lock stops
            // two racing threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // A null application only fails while no instance exists; once one exists, the
                    // argument is ignored.
                    if (application == null) {
                         throw IllegalStateException("Application context required for initialization")
                    }
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(application)
                    AnalyticsRepository(firebaseAnalytics).also { INSTANCE = it }
                }
            }
        }
    }

    @Volatile private var currentScreenTestTag: String? = null

    @Volatile private var currentDialogTestTag: String? = null

    fun setCurrentDialog(dialogTestTag: String) {
        currentDialogTestTag = dialogTestTag
    }

    fun clearCurrentDialog() {
        currentDialogTestTag = null
    }

    fun track(eventName: String, properties: JSONObject? = null, shouldAddTestTagPrefix: Boolean = true) {
        // A dialog's tag wins over the screen's tag. With screen "home" and dialog "confirm",
        // track("tap") logs "confirm:tap", and after clearCurrentDialog it logs "home:tap".
        val testTagPrefix = currentDialogTestTag ?: currentScreenTestTag
        val finalEventName = if (shouldAddTestTagPrefix && testTagPrefix != null) {
             "$testTagPrefix:$eventName"
        } else {
            eventName
        }

        val eventInfo = AnalyticsNameAbbreviator.createEventInfo(finalEventName)
        
        // Log to Logcat for debugging
        val logMessage = "Analytics track: ${eventInfo.analyticsName}" + if (properties != null) " | $properties" else ""
        Log.d("AnalyticsRepository", logMessage)

        logEvent(eventInfo.analyticsName, properties, eventInfo.fullName)
        // Firebase has already logged the event, so a Sentry exception is logged as a warning and
        // does not reach the caller.
        try {
            SentryAnalyticsIntegration.trackEvent(eventInfo.fullName, properties)
        } catch (e: Exception) {
            // Fail gracefully if the Sentry integration throws
            io.sentry.android.core.SentryLogcatAdapter.w("AnalyticsRepository", "Sentry analytics integration failed for event: ${eventInfo.fullName}", e)
        }
    }

    fun set(properties: JSONObject) {
        properties.keys().forEach { key ->
            val propertyName = sanitizeName(key, 24, "user")
            val value = properties.opt(key)?.toString()?.take(36)
            firebaseAnalytics.setUserProperty(propertyName, value)
        }
    }

    fun identify(userId: String) {
        firebaseAnalytics.setUserId(userId)
    }

    fun reset() {
        firebaseAnalytics.resetAnalyticsData()
        firebaseAnalytics.setUserId(null)
    }

    private fun logEvent(eventName: String, properties: JSONObject?, originalEventName: String) {
        val analyticsName = sanitizeName(eventName, 40, "event")
        val bundle = createBundle(properties)

        // Keeps the unshortened name when it differs from both names used. Otherwise, if
        // sanitizing alone changed the name (for example "Home:Tap" to "home_tap"), the name
        // before sanitizing is kept.
        if (originalEventName != eventName && originalEventName != analyticsName) {
            bundle.putString("original_event_name", originalEventName.take(100))
        } else if (analyticsName != eventName) {
            bundle.putString("original_event_name", eventName.take(100))
        }

        // A bundle with no entries is sent as null parameters.
        if (bundle.isEmpty) {
            firebaseAnalytics.logEvent(analyticsName, null)
        } else {
            firebaseAnalytics.logEvent(analyticsName, bundle)
        }
    }

    private fun createBundle(properties: JSONObject?): Bundle {
        val bundle = Bundle()
        properties?.keys()?.forEach { key ->
            val paramName = sanitizeName(key, 40, "param")
            // Int and Long come before the general Number case, so they keep integer types.
            // Booleans become 1 or 0, and other numbers become doubles. Strings and the text of
            // other objects are cut to 100 characters.
            when (val value = properties.opt(key)) {
                is Int -> bundle.putInt(paramName, value)
                is Long -> bundle.putLong(paramName, value)
                is Double -> bundle.putDouble(paramName, value)
                is Float -> bundle.putDouble(paramName, value.toDouble())
                is Boolean -> bundle.putInt(paramName, if (value) 1 else 0)
                is String -> bundle.putString(paramName, value.take(100))
                is Number -> bundle.putDouble(paramName, value.toDouble())
                null -> Unit
                else -> bundle.putString(paramName, value.toString().take(100))
            }
        }
        return bundle
    }
}
