/*
 * Checks ScheduledTabViewModel's three tabs against a real booking. A new ride shows as PENDING in
 * tab 0. After the driver claims it, it moves to tab 1 as CONFIRMED and is absent from tab 2. A
 * driver without Premium Fleet gets the upsell flag and empty lists. The view model is built by
 * hand in newViewModel from the shared singletons, except for a SubscriptionRepository of its own.
 */
package midanix.ridemeter.account

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.scheduledtab.ScheduledTabViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scheduled rides tab, its lists split by state, and the Premium Fleet gate. */
@RunWith(RobolectricTestRunner::class)
class ScheduledTabTest {
    @After fun finishMainWork() {
        drainMainLooper()
        clearDeveloperOverrides()
        drainMainLooper()
    }

    /**
     * The tab's view model as its Factory builds it, but with a subscription repository of its own:
     * the shared one collects on Main, and Robolectric drops what Main still holds when a test ends.
     */
    private fun newViewModel(premiumFleet: Boolean): ScheduledTabViewModel {
        val subscriptions = SubscriptionRepository(DataStoreRepository.getInstance())
        // The new repository loads its flag asynchronously. Waiting for the expected value means
        // the view model never starts from the other one.
        idleUntil { subscriptions.isPremiumFleetEnabled.value == premiumFleet }
        return ScheduledTabViewModel(
            ScheduledRideRepository.getInstance(), FleetRepository.getInstance(), ProfileRepository.getInstance(), subscriptions,
        )
    }

    @Test
    fun listsUnclaimedThenUpcomingRidesAsTheDriverClaimsOne() {
        val fleet = signInFleetOwnerWithPremiumFleet()
        val ride = bookRide(fleet.fleet_id)
        val vm = newViewModel(premiumFleet = true)
        // tabsData maps a tab index to a pair whose second element is that tab's ride list; a
        // missing tab reads as empty.
        val rides = { tab: Int -> vm.uiState.value.tabsData[tab]?.second.orEmpty() }

        idleUntil { rides(0).any { it.id == ride.id } }
        assertEquals(RideStatus.PENDING, rides(0).single { it.id == ride.id }.status)
        assertTrue(vm.uiState.value.hasFleet)

        // The ride's action claims it while it is unclaimed. Tab 1 is then selected to load the
        // claimed list.
        vm.onRideActionClicked(rides(0).single { it.id == ride.id })
        vm.onTabSelected(1)
        idleUntil { rides(1).any { it.id == ride.id } && rides(0).none { it.id == ride.id } }
        assertEquals(RideStatus.CONFIRMED, rides(1).single { it.id == ride.id }.status)
        assertTrue(rides(2).none { it.id == ride.id })
    }

    @Test
    fun withoutPremiumFleetTheTabShowsTheUpsellAndNoRides() {
        signInNewDriver()
        // With the fleet override cleared, newViewModel expects the Premium Fleet flag to be false
        // for this new driver.
        runBlocking { DataStoreRepository.getInstance().setMeterFleetOverride(null) }
        val vm = newViewModel(premiumFleet = false)
        idleUntil { vm.uiState.value.showFleetUpsell }
        assertTrue((0..2).all { vm.uiState.value.tabsData[it]?.second.orEmpty().isEmpty() })
    }
}
