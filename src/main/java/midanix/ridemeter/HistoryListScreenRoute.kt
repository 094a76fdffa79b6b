/*
 * A serializable, argument-free object naming the history list screen's route.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object HistoryListScreenRoute
