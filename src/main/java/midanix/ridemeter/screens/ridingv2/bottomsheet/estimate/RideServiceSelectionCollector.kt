/*
 * Collects each emitted list of ride services, picks the entry whose name matches the given sheet
 * service's display name, and stores that entry as the selected service in the view model's data
 * store.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.screens.ridingv2.bottomsheet.RideService

private class RideServiceSelectionCollector(
    private val rideService: RideService,
    private val model: EstimateRidingSheetViewModel
) : FlowCollector<List<midanix.ridemeter.models.RideService>> {
    override suspend fun emit(value: List<midanix.ridemeter.models.RideService>) {
        // serviceName is compared when set, otherwise name; if nothing matches, the call returns
        // and the stored selection is left unchanged.
        val matched = value.find { service -> (service.serviceName ?: service.name) == rideService.displayName } ?: return
        model.dataStoreRepository.setSelectedRideService(matched)
        // A matched service with no options keeps its previous selected fare; otherwise the first
        // option becomes the fare.
        if (matched.options.isNotEmpty()) {
            model.dataStoreRepository.setSelectedFare(matched.options.first())
        }
    }
}
