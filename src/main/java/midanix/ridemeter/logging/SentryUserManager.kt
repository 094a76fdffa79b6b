package midanix.ridemeter.logging

import io.sentry.Sentry
import io.sentry.protocol.User

/**
 * Manages User context for Sentry.
 */
object SentryUserManager {

    /**
     * Set the current user for Sentry.
     * Clears the user when neither email nor user id is given.
     */
    fun identifyUser(email: String?, userId: String?, name: String? = null) {
        // A name alone does not identify a user. Only both email and id missing clears it.
        if (email == null && userId == null) {
            clearUser()
            return
        }

        // Replaces the whole previous user, so any field given as null is cleared.
        val sentryUser = User().apply {
            this.email = email
            this.id = userId
            this.username = name
        }

        Sentry.setUser(sentryUser)
    }

    /**
     * Clear the current user from Sentry.
     */
    fun clearUser() {
        Sentry.setUser(null)
    }
}
