/*
 * Carries one refresh token; serialization uses the name refresh_token verbatim as its field key.
 */
package midanix.ridemeter.auth

import kotlinx.serialization.Serializable

@Serializable data class RefreshRequest(val refresh_token: String)
