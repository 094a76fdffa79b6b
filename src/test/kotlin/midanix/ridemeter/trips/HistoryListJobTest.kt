/*
 * Signs in, clears the phone's trip history and resets paging before each test, then drives the
 * history list view model. Trips reach the server through uploadTripSafely and the phone through
 * the database. The list is checked by its items' test tags, which end in each trip's client_id.
 * Taps, long presses and button clicks are invoked straight from the items' callbacks. Their
 * results are read from view effects, the list state and the server's trip list.
 */
package midanix.ridemeter.trips

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.ExportCsvFragmentRoute
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.history.HistoryListViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The trip history shows the trips on the phone and pages in the driver's trips from the
 * server; a tap opens the trip's options, a long press selects trips to delete.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryListJobTest {
    @Before
    fun setUp() {
        Trips.signIn()
        db { it.deleteHistory() }
        // Paging restarts for each test, so the list loads the server's trips from the first page.
        TripRepository.getInstance().resetPaginationData()
    }

    private fun historyViewModel(): HistoryListViewModel =
        Trips.viewModel<HistoryListViewModel>(HistoryListViewModel.Factory())

    /**
     * The tags in list order, each history_list_item_ followed by a client_id.
     */
    private fun HistoryListViewModel.tags() = uiState.value.tripListItems.map { it.testTag }

    @Test
    fun phoneAndServerTripsAreListedAndATapOpensTheTripOptions() {
        // A trip that only the server still has (made on another phone, or before a reinstall).
        val onServer = Trips.localTrip(minutes = 30, endSeconds = System.currentTimeMillis() / 1000 - 86_400)
        // getOrThrow fails the test if the upload fails.
        runBlocking { TripRepository.getInstance().uploadTripSafely(onServer).getOrThrow() }
        // The local copy is removed, so only the server's page can bring this trip back.
        db { it.deleteHistory() }
        val onPhone = Trips.localTrip(minutes = 12)

        val vm = historyViewModel()
        awaitUntil { vm.tags().containsAll(listOf("history_list_item_${onServer.client_id}", "history_list_item_${onPhone.client_id}")) }
        // The paged-in trip is written to the phone together with its server_id.
        assertTrue(db { it.getTrip(onServer.client_id) }.server_id != null)

        val effects = Trips.collected(vm.viewEffects)
        vm.uiState.value.tripListItems.first { it.testTag == "history_list_item_${onPhone.client_id}" }.onClick!!.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute } }
        val route = (effects.first { it is BaseViewEffect.NavigateToRoute } as BaseViewEffect.NavigateToRoute).route
        // The options route carries the tapped trip's client_id.
        assertEquals(onPhone.client_id, (route as TripOptionsScreenRoute).trip)

        vm.uiState.value.exportHistoryButton!!.onClick!!.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ExportCsvFragmentRoute } }
    }

    @Test
    fun selectedTripsAreDeletedOnTheServerAndThePhone() {
        val keep = Trips.localTrip(minutes = 5)
        val gone = Trips.localTrip(minutes = 7)
        runBlocking {
            TripRepository.getInstance().uploadTripSafely(keep).getOrThrow()
            TripRepository.getInstance().uploadTripSafely(gone).getOrThrow()
        }
        val vm = historyViewModel()
        awaitUntil { vm.tags().containsAll(listOf("history_list_item_${keep.client_id}", "history_list_item_${gone.client_id}")) }

        // A long press selects the trip.
        vm.uiState.value.tripListItems.first { it.testTag == "history_list_item_${gone.client_id}" }.onLongClick!!.invoke()
        awaitUntil { vm.uiState.value.selectedTrips.size == 1 }
        val checkbox = vm.uiState.value.tripListItems.first { it.testTag == "history_list_item_${gone.client_id}" }.trailingContent
        assertTrue((checkbox as ListItemTrailingContent.Checkbox).checked)

        vm.uiState.value.deleteTripsButton!!.onClick!!.invoke()
        // Deleting asks for confirmation first; the confirm callback does the delete.
        assertEquals("history_delete_confirmation_dialog", vm.uiState.value.generalAlertDialog?.testTag)
        vm.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        awaitUntil { vm.tags() == listOf("history_list_item_${keep.client_id}") }
        // The dialog closes once the delete finishes.
        awaitUntil { vm.uiState.value.generalAlertDialog == null }

        val serverIds = runBlocking {
            // Reads the first page of up to 10 trips from the server.
            ApiService.getInstance().getTrips(ApiService.GetTripsRequest(cursor = null, limit = 10)).body()!!.trips.map { it.client_id }
        }
        assertTrue(keep.client_id in serverIds)
        assertFalse(gone.client_id in serverIds)
    }
}
