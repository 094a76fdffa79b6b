/*
 * Builds the fleet onboarding link and pre-fills it with URL-encoded email and phone query
 * parameters when they are present; the Profile overload forwards a nullable profile's fields.
 */
package midanix.ridemeter.common.util

import midanix.ridemeter.models.Profile
import java.net.URLEncoder

object FleetUrlUtil {
    fun buildFleetOnboardingUrl(email: String? = null, phone: String? = null): String {
        val baseUrl = "https://app.example/fleet/onboarding"
        val params = mutableListOf<String>()

        // Pre-fill with the user's contact details if available
        if (!email.isNullOrEmpty()) {
            params.add("email=${URLEncoder.encode(email, "UTF-8")}")
        }
        if (!phone.isNullOrEmpty()) {
            params.add("phone=${URLEncoder.encode(phone, "UTF-8")}")
        }

        // With neither value present, the bare URL is returned without a trailing "?".
        return if (params.isNotEmpty()) {
            "$baseUrl?${params.joinToString("&")}"
        } else {
            baseUrl
        }
    }

    fun buildFleetOnboardingUrl(profile: Profile?): String {
        return buildFleetOnboardingUrl(profile?.email, profile?.phone)
    }
}
