package midanix.ridemeter

import kotlinx.serialization.Serializable

/**
 * The riding screen's navigation mode. An object because this destination takes no arguments.
 */
@Serializable
object NavigationModeScreenRoute
