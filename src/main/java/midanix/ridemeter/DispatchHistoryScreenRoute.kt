/*
 * Serializable singleton without fields; its type alone distinguishes it.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object DispatchHistoryScreenRoute
