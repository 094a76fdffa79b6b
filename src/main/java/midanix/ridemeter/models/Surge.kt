/*
 * Holds surge data read by kotlinx.serialization; absent JSON keys leave each field null.
 */
package midanix.ridemeter.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Surge {
	@SerialName("display_name")
	val displayName: String? = null
	val estimate: String? = null
	@SerialName("currency_code")
	val currencyCode: String? = null
}
