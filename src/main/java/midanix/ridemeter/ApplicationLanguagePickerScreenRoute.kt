/*
 * Serializable route with no arguments, so a single object serves every navigation.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object ApplicationLanguagePickerScreenRoute
