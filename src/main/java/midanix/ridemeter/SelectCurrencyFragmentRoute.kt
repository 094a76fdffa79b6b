/*
 * Serializable singleton with no fields, so every reference is the same instance.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object SelectCurrencyFragmentRoute
