/*
 * Serializable wrapper exposing one Fare as a read-only public property.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

@Serializable
class FareDetailsFragmentRoute(val fare: Fare)
