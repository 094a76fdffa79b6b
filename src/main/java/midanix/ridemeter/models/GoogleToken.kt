/*
 * Serializable record of an email and id_token; display name, photo URL and phone number become
 * null when absent.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable
data class GoogleToken(
    val email: String,
    val id_token: String,
    val display_name: String? = null,
    val photo_url: String? = null,
    val phone_number: String? = null,
)
