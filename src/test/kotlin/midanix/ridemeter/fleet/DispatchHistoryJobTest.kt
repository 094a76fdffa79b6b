/*
 * Covers the data behind the dispatch history screen against the local server, and its date
 * labels. The first test has a Fleet.Remote owner send two dispatches to the signed-in app user
 * and accepts one through DispatchRepository. It then reads the accepted flags from the
 * repository's dispatchHistory. It reads the row titles by collecting the view model's paging flow
 * into a bare PagingDataPresenter. The second test holds both DateUtil functions to the short date
 * for a day a year back.
 */
package midanix.ridemeter.fleet

import android.content.Context
import android.icu.text.DateFormat
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.common.util.DateUtil
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.screens.dispatchhistory.DispatchHistoryListModel
import midanix.ridemeter.screens.dispatchhistory.DispatchHistoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dispatch history lists the driver's dispatches from the server, newest page first. */
@RunWith(RobolectricTestRunner::class)
class DispatchHistoryJobTest {
    @Test
    fun theHistoryListsAcceptedAndMissedDispatches() {
        // me is the app user's profile id and the target of both dispatches.
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        val missed = owner.dispatch(me)
        val accepted = owner.dispatch(me)
        // Only this dispatch is accepted, so missed stays unanswered.
        runBlocking { check(DispatchRepository.getInstance().acceptDispatch(accepted).isSuccessful) }

        val history = DispatchHistoryViewModel.Factory().create(DispatchHistoryViewModel::class.java)
        val repository = DispatchRepository.getInstance()
        // Also waits for loading to finish, so the two rows are the final list.
        awaitUntil { repository.dispatchHistory.value.size == 2 && !history.uiState.value.isLoadingMore }
        val rows = repository.dispatchHistory.value.associate { it.dispatch.id to it.dispatch.target_accepted_dispatch }
        assertEquals(setOf(missed, accepted), rows.keys)
        assertTrue(rows.getValue(accepted))
        assertFalse(rows.getValue(missed))

        // Each row is titled with the other party of the dispatch: here the owner who sent it.
        val titles = runBlocking {
            // A presenter that ignores its events is enough to collect the first page and read
            // snapshot() without any UI.
            val presenter = object : PagingDataPresenter<DispatchHistoryListModel>(EmptyCoroutineContext) {
                override suspend fun presentPagingDataEvent(event: PagingDataEvent<DispatchHistoryListModel>) {}
            }
            presenter.collectFrom(history.dispatchHistory.first())
            presenter.snapshot().items.map { it.userTitle }
        }
        assertEquals(listOf(owner.email, owner.email), titles)
    }

    @Test
    fun aRowFromTheDayBeforeTodayLastYearShowsItsDateNotYesterday() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Sets the day before today's day of the year, but one year earlier. The label must be the
        // short date, not a relative word.
        val lastYear = Calendar.getInstance().apply {
            add(Calendar.YEAR, -1)
            set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1)
        }.timeInMillis
        val day = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(lastYear))
        assertEquals(day, DateUtil.timeStampInMillisToText(context, lastYear))
        // Two DateUtil objects in different packages are held to the same output.
        assertEquals(day, midanix.ridemeter.utils.DateUtil.timeStampInMillisToText(context, lastYear))
    }
}
