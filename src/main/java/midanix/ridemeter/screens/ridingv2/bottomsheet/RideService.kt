package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.models.Fare

/**
 * Represents a ride service with its available fares.
 */
data class RideService(
    val displayName: String,
    val name: String,
    val options: List<Fare>
)
