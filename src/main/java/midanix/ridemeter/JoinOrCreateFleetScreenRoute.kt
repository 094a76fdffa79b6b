/*
 * A serializable, argument-free object naming the join-or-create fleet screen's route.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable object JoinOrCreateFleetScreenRoute
