/*
 * Argument-free serializable route object; being an object, it has one shared instance.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object ExportCsvFragmentRoute
