/*
 * Checks the CSV export screen's view model against trips written to the phone's database. It
 * waits for the view model to build its CSV text, then clicks the export button and watches the
 * view effects it emits. Without Meter Pro a click only routes to the subscription screen and
 * writes no file. With Pro on, the same click writes csv/history.csv under filesDir and emits a
 * share effect carrying that file. Cells are compared by column position, so these tests depend on
 * the header order checked in the fee test.
 */
package midanix.ridemeter.trips

import androidx.core.content.FileProvider
import com.opencsv.CSVReader
import java.io.File
import java.io.StringReader
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.models.Fee
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.exportcsv.ExportCsvViewEffect
import midanix.ridemeter.screens.exportcsv.ExportCsvViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The trips on the phone become a CSV table; sharing it is a Meter Pro feature, so a
 * driver without Pro is sent to the paywall and only a Pro driver gets the file to share.
 */
@RunWith(RobolectricTestRunner::class)
class CsvExportJobTest {
    /**
     * Runs before each test; none of these tests signs in, and the trips are made on the phone.
     */
    @Before
    fun setUp() = Trips.useLocalServer()

    /**
     * Parses CSV text with opencsv into rows of cells, header first, so a quoted cell holding a
     * comma still reads back as one cell.
     */
    private fun rows(csv: String): List<List<String>> = CSVReader(StringReader(csv)).readAll().map { it.toList() }

    /**
     * Each call makes a fresh view model that starts loading the trips by itself; the tests only
     * wait on its state afterwards.
     */
    private fun exportViewModel(): ExportCsvViewModel =
        Trips.viewModel<ExportCsvViewModel>(ExportCsvViewModel.Factory())

    @Test
    fun withoutProTheShareGoesToThePaywallAndWithProTheFileHoldsTheTrips() {
        val first = Trips.localTrip(meters = 1500f, minutes = 10)
        val second = Trips.localTrip(meters = 8000f, minutes = 25, fare = Trips.usdFare("Airport run"))
        val vm = exportViewModel()
        // Three rows are the header plus one row for each of the two trips.
        awaitUntil { vm.uiState.value.csvString?.let { rows(it).size == 3 } == true }
        assertTrue(vm.uiState.value.exportButton.enabled)

        // Effects are collected before the first click so neither the paywall effect nor the share
        // effect is missed.
        val effects = Trips.collected(vm.viewEffects)
        val file = File(Trips.context.filesDir, "csv/history.csv")
        vm.uiState.value.exportButton.onClickWithContext!!.invoke(Trips.context)
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ManageSubscriptionScreenRoute } }
        assertFalse(effects.any { it is ExportCsvViewEffect.ShareCSVFile })
        assertFalse(file.exists())

        // Pro reaches the subscription repository asynchronously, so the next click waits until
        // isMeterProEnabled reports it.
        Trips.setMeterPro(true)
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        vm.uiState.value.exportButton.onClickWithContext!!.invoke(Trips.context)
        awaitUntil { effects.any { it is ExportCsvViewEffect.ShareCSVFile } }
        // The first share effect is read; its file must be the csv/history.csv path checked
        // before.
        val shared = (effects.first { it is ExportCsvViewEffect.ShareCSVFile } as ExportCsvViewEffect.ShareCSVFile).file
        assertEquals(file.absolutePath, shared.absolutePath)
        val table = rows(shared.readText())
        assertEquals(3, table.size)
        // Column 3 is the duration in seconds, so 10 minutes gives 600 and 25 minutes gives 1500;
        // sets are used because row order is not checked.
        assertEquals(setOf("600", "1500"), table.drop(1).map { it[3] }.toSet())
        // Column 4 is the fare name: the first trip keeps the default fare named Test fare, and
        // the second carries the Airport run fare.
        assertEquals(setOf("Test fare", "Airport run"), table.drop(1).map { it[4] }.toSet())
        // The share sheet reaches the file through the app's FileProvider.
        val uri = FileProvider.getUriForFile(Trips.context, "midanix.ridemeter.fileprovider", shared)
        assertEquals("midanix.ridemeter.fileprovider", uri.authority)
        // Exporting reads the trips but leaves both of them in the database.
        assertTrue(listOf(first, second).all { t -> db { it.getTrip(t.client_id) } != null })
    }

    @Test
    fun eachFeeMemoGetsOneColumnAndMissingFeesShowZero() {
        // Both trips end at the same second, so their rows can only be told apart by duration, 300
        // and 120 seconds.
        val end = 1_700_000_000L
        Trips.localTrip(meters = 2000f, minutes = 5, endSeconds = end, fees = listOf(Fee("Airport", 3f, false), Fee("Toll", 1.5f, false)))
        Trips.localTrip(meters = 1000f, minutes = 2, endSeconds = end, fees = listOf(Fee("Toll", 2f, false), Fee("Parking", 4f, false)))
        val vm = exportViewModel()
        awaitUntil { vm.uiState.value.csvString?.let { rows(it).size == 3 } == true }
        val table = rows(vm.uiState.value.csvString!!)
        assertEquals(
            listOf("Date", "Time", "Distance (km)", "Duration (seconds)", "Name", "Total", "Tip", "Fees", "Minimum fare", "Tax Cost"),
            table[0].take(10),
        )
        // One column per memo, in the order the memos first appear.
        val memos = table[0].drop(10)
        // Toll is on both trips but gets a single column, so three memos give exactly three extra
        // columns.
        assertEquals(setOf("Airport", "Toll", "Parking"), memos.toSet())
        assertEquals(3, memos.size)
        val fiveMinutes = table.drop(1).first { it[3] == "300" }
        val twoMinutes = table.drop(1).first { it[3] == "120" }
        // 2000 meters show as 2.0 in the kilometre column.
        assertEquals("2.0", fiveMinutes[2])
        // Column 6 is the tip, which neither trip sets, so it holds the formatted zero that a
        // missing fee must also show; the test does not fix that text itself.
        val zero = fiveMinutes[6]
        // Fee columns follow the ten fixed ones, so the memo at index i sits in column 10 + i.
        fun fee(row: List<String>, memo: String) = row[10 + memos.indexOf(memo)]
        assertEquals(listOf("\$3.00", "\$1.50", zero), listOf("Airport", "Toll", "Parking").map { fee(fiveMinutes, it) })
        assertEquals(listOf(zero, "\$2.00", "\$4.00"), listOf("Airport", "Toll", "Parking").map { fee(twoMinutes, it) })
    }

    @Test
    fun withNoTripsThereIsNothingToShare() {
        val vm = exportViewModel()
        // With no trips the load still ends in SUCCESS, and the button and CSV are checked only
        // after that.
        awaitUntil { vm.uiState.value.primaryLoadingState == midanix.ridemeter.screens.base.uistate.LoadingState.SUCCESS }
        assertFalse(vm.uiState.value.exportButton.enabled)
        assertEquals(null, vm.uiState.value.csvString)
    }
}
