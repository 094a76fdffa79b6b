/*
 * Serializable email with an optional token.
 */
package midanix.ridemeter.auth

import kotlinx.serialization.Serializable

/**
 * A missing token decodes to null through its default.
 */
@Serializable
data class SignIn(
  val email: String,
  val token: String? = null
)
