package midanix.ridemeter

import kotlinx.serialization.Serializable

/**
 * The developer options' component library; it takes no arguments.
 */
@Serializable
object ComponentLibraryScreenRoute
