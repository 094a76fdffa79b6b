/*
 * Serializable holder for one optional coordinate; point defaults to null when absent.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable
data class TerminalLocation(
  val point: ApiService.LatLng? = null
)
