/*
 * Serializable route value whose only argument is the Fare to be edited.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

@Serializable
class EditCustomFareScreenRoute(
    val fare: Fare,
)
