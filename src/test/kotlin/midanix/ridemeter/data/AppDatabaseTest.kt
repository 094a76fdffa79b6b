/*
 * Exercises the app's database through SqliteUtils, opened fresh for each test and deleted after
 * it. Blocking DAO calls go through onIo on a single worker thread, while flow queries are read
 * with runBlocking and first(). One test round-trips a trip with its fare and fee and then clears
 * the history. The other separates custom fares from fleet fares by whether fleet_id is set.
 */
package midanix.ridemeter.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.SqliteUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's Room database ("app_database", opened through SqliteUtils as the app does) keeps the
 * finished trips and the custom fares.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A single worker thread, shut down in tearDown.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Room refuses blocking queries on the main thread, so the blocking DAO calls run on a worker.
    private fun <T> onIo(block: () -> T): T = io.submit(Callable(block)).get()

    /**
     * isFromFleet follows fleetId, so each fare built here is either custom (no fleet id) or a
     * fleet fare.
     */
    private fun fare(name: String, fleetId: String? = null) = Fare(
        base = 3f, minuteRate = 0.5f, safeRideFee = 1f, minimumFare = 8f, metric = true,
        displayName = name, distanceRate = 2f, taxRate = 7.5f, isFromFleet = fleetId != null,
        fleet_id = fleetId, currencyCode = "EUR",
    )

    @Before
    fun setUp() = SqliteUtils.initialize(app)

    @After
    fun tearDown() {
        // The database is closed before its file is deleted, so the next test's initialize starts
        // from an empty database.
        SqliteUtils.getInstance().database.close()
        app.deleteDatabase("app_database")
        io.shutdown()
    }

    @Test
    fun aFinishedTripIsStoredAndReadBack() {
        val trip = Trip(
            meters = 5230f, endDate = 1_700_000_900L, startDate = 1_700_000_000L,
            fareInfo = fare("Night"), fees = listOf(Fee(memo = "Airport", price = 2.5f, taxable = true)),
            encoded_polyline_locations = "_p~iF~ps|U_ulLnnqC", is_from_trip_estimate = false,
            client_id = "trip-1", internal_note = "left luggage",
        )
        val sqlite = SqliteUtils.getInstance()
        onIo { sqlite.insertTrip(trip) }

        // assertEquals uses Trip's equals, so every field compared there must survive the round
        // trip, including the nested fare and fee list.
        assertEquals(trip, onIo { sqlite.getTrip("trip-1") })
        assertEquals(listOf(trip), onIo { sqlite.allTrips })
        // An unknown id emits null instead of emitting nothing, which lets first() return.
        assertNull(runBlocking { sqlite.getTripFlow("no-such-trip").first() })

        onIo { sqlite.deleteHistory() }
        assertEquals(emptyList<Trip>(), onIo { sqlite.allTrips })
    }

    @Test
    fun customFaresAreListedApartFromFleetFares() {
        val faresDao = SqliteUtils.getInstance().database.faresDao()
        val custom = fare("Mine")
        val fleet = fare("Fleet rate", fleetId = "fleet-7")
        onIo { faresDao.insertFares(listOf(custom, fleet)) }

        // allCustomFares must leave out the fleet fare.
        assertEquals(listOf(custom), onIo { SqliteUtils.getInstance().allCustomFares })
        assertEquals(listOf(fleet), runBlocking { faresDao.getFleetFareFlow().first() })

        // Deleting fleet fares must keep the custom fare in getFares.
        onIo { faresDao.deleteFleetFares() }
        assertEquals(emptyList<Fare>(), runBlocking { faresDao.getFleetFareFlow().first() })
        assertEquals(listOf(custom), onIo { faresDao.getFares() })
    }
}
