/*
 * Drives one dispatch from the owner's send to the driver's meter start. A remote owner creates a
 * fleet, the signed-in driver joins it by its join_code, and the owner sends a dispatch to the
 * driver. The incoming view model accepts it and confirms a navigation app, and each step is
 * awaited on the owner's view of the status. The picking-up view model then starts the meter, and
 * the test waits until the local repository reads ON_TRIP.
 */
package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.notifications.NotificationUtil
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchViewModel
import midanix.ridemeter.screens.dispatchpickingup.PickingUpViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * After accepting, the driver picks a navigation app and drives to the pickup; the
 * dispatch turns to picking up (on the server too) and starting the meter puts it on trip.
 */
@RunWith(RobolectricTestRunner::class)
class PickingUpJobTest {
    @Test
    fun navigateToThePickupThenStartTheMeter() {
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        val id = owner.dispatch(me)
        // The notification handling runs with the dispatch id, the owner's id and the driver
        // before any screen view model is built.
        runBlocking { NotificationUtil.processIncomingDispatchNotification(id, owner.id, me) }

        val incoming = IncomingDispatchViewModel.Factory(id).create(IncomingDispatchViewModel::class.java)
        val seen = Fleet.collected(incoming.currentDispatchFlow)
        // The accept click happens only after the flow has emitted a non-null dispatch.
        awaitUntil { seen.any { it != null } }
        incoming.onAcceptClicked()
        awaitUntil { owner.dispatchStatus(id) == "accepted_dispatch" }
        incoming.onNavigationOptionClicked(NavigationApp.GOOGLE_MAPS)
        incoming.confirmNavigation()
        awaitUntil { owner.dispatchStatus(id) == "picking_up" }

        val pickingUp = PickingUpViewModel.Factory(id).create(PickingUpViewModel::class.java)
        awaitUntil { pickingUp.currentDispatch.value?.dispatch_status == DispatchStatus.PICKING_UP }
        pickingUp.startMeterClicked()
        // The repository flow is read once per check, so each poll sees the latest stored status.
        awaitUntil {
            runBlocking { DispatchRepository.getInstance().getItemById(id).first() }?.dispatch_status == DispatchStatus.ON_TRIP
        }
    }
}
