/*
 * Carries a signed-in account's email and ID token plus optional profile fields as a
 * kotlinx-serializable value, comparing and hashing by all five fields so that instances with
 * equal content count as equal.
 */
package midanix.ridemeter.auth

import kotlinx.serialization.Serializable

@Serializable
class GoogleToken(
    private val email: String,
    private val id_token: String,
    private val display_name: String? = null,
    private val photo_url: String? = null,
    private val phone_number: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GoogleToken) return false

        if (email != other.email) return false
        if (id_token != other.id_token) return false
        if (display_name != other.display_name) return false
        if (photo_url != other.photo_url) return false
        if (phone_number != other.phone_number) return false

        return true
    }

    override fun hashCode(): Int {
        var result = email.hashCode()
        result = 31 * result + id_token.hashCode()
        // Null optional fields contribute 0, which matches equals, where two nulls count as equal.
        result = 31 * result + (display_name?.hashCode() ?: 0)
        result = 31 * result + (photo_url?.hashCode() ?: 0)
        result = 31 * result + (phone_number?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Every field, the raw id_token included, is printed verbatim, and null fields appear as
        // the text null.
        return "GoogleToken(email=$email, id_token=$id_token, display_name=$display_name, photo_url=$photo_url, phone_number=$phone_number)"
    }
}
