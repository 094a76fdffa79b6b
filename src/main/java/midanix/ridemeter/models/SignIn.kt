/*
 * Serializable sign-in record holding an email, with a token that defaults to null when omitted.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable
data class SignIn(
    val email: String,
    val token: String? = null,
)
