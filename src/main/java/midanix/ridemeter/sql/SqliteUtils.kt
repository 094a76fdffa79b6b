/*
 * Keeps one Room-backed AppDatabase per process and wraps its trip, fare and ride-service DAOs in
 * blocking calls and Flow getters for callers that cannot suspend. initialize must run before
 * instance or getInstance is read. The companion also works on a separate raw SQLite trip_table
 * through TripDbHelper, which it opens and closes on each call. readTrip turns those raw rows into
 * Trip models, and insertTrips writes them back using the same mix of JSON encoders.
 */
package midanix.ridemeter.sql

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.common.util.locations
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Loc
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip

class SqliteUtils private constructor(context: Context) {
    /**
     * Only the 2-to-3 step has an explicit migration. Any other version change without a path
     * wipes the database instead of failing to open, and the callback below reports when that
     * happens.
     */
    private val appDatabase: AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "app_database")
        .addMigrations(AppDatabase.MIGRATION_2_3)
        .fallbackToDestructiveMigration(true)
        .addCallback(object : RoomDatabase.Callback() {
            // Logs the wipe locally, to Sentry's log and as a reported exception, so lost user
            // data shows up in crash reporting.
            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                super.onDestructiveMigration(db)
                Log.d("SqliteUtils", "Destructive migration occurred. This may result in data loss.")
                SentryLogger.e("Destructive migration occurred. This may result in data loss.")
                SentryCrashReporter.report(Exception("Destructive migration occurred."))
            }
        })
        .build()

    val database: AppDatabase get() = appDatabase

    /**
     * runBlocking holds the calling thread until the DAO call returns. The DAO's REPLACE strategy
     * overwrites a row that has the same primary key.
     */
    fun insertTrip(trip: Trip) = runBlocking { appDatabase.tripsDao().insertTrip(trip) }
    fun insertTrips(trips: List<Trip>) = runBlocking { appDatabase.tripsDao().insertTrips(trips) }

    /**
     * Re-emits the whole list, newest start_date first, whenever trip_table changes.
     */
    val allTripsFlow: Flow<List<Trip>> get() = appDatabase.tripsDao().getTripsFlow()

    val allTrips: List<Trip>
        get() {
            return appDatabase.tripsDao().getTrips()
        }

    fun getTrip(id: String): Trip {
        return appDatabase.tripsDao().getTrip(id)
    }

    fun getTripFlow(id: String): Flow<Trip?> {
        return appDatabase.tripsDao().getTripFlow(id)
    }

    val allCustomFares: List<Fare>
        get() = appDatabase.faresDao().getFares()


    /**
     * The declared InterruptedException is there for Java callers of this blocking call.
     */
    @Throws(InterruptedException::class)
    fun deleteHistory() = runBlocking { appDatabase.tripsDao().deleteAllTrips() }

    /**
     * Room deletes by primary key, so only the ids of the given trips matter.
     */
    fun deleteSelectedTrips(tripsToDelete: Set<Trip>) = runBlocking { appDatabase.tripsDao().deleteTrips(tripsToDelete) }

    fun deleteRideServices() = runBlocking { appDatabase.rideServicesDao().deleteAllRideServices() }

    fun deleteUploadedTrips() = runBlocking { appDatabase.tripsDao().deleteUploadedTrips() }

    // The older repositories (custom_fare, start_ride) read and write fares and ride services here.
    val allCustomFaresFlow: Flow<List<Fare>> get() = appDatabase.faresDao().getFareFlow()
    val faresFromFleet: Flow<List<Fare>> get() = appDatabase.faresDao().getFleetFareFlow()
    val allRideServicesFlow: Flow<List<RideService>> get() = appDatabase.rideServicesDao().getRideServiceFlow()
    fun insertRideService(rideService: RideService) = runBlocking { appDatabase.rideServicesDao().insertRideService(rideService) }
    fun deleteAllFares() = runBlocking { appDatabase.faresDao().deleteAllFares() }
    fun insertFare(fare: Fare) = runBlocking { appDatabase.faresDao().insertFare(fare) }
    /**
     * Runs as one Room transaction, so all the raw deletes on custom_fare_table commit or roll
     * back together.
     */
    fun deleteSelectedFares(fares: Set<Fare>) = appDatabase.runInTransaction {
        fares.forEach { appDatabase.openHelper.writableDatabase.delete("custom_fare_table", "_id = ?", arrayOf(it.id)) }
    }
    /**
     * A null list counts as empty, and both lists go into one insert call. For example, null user
     * fares and two fleet fares insert two rows.
     */
    fun insertFares(userFares: List<Fare>?, fleetFares: List<Fare>?) =
        runBlocking { appDatabase.faresDao().insertFares(userFares.orEmpty() + fleetFares.orEmpty()) }

    companion object {
        /**
         * Set only by initialize; each call builds a new SqliteUtils and database object.
         */
        private var INSTANCE: SqliteUtils? = null
        val instance: SqliteUtils
            @JvmName("instance") get() = getInstance()

        fun initialize(application: Application) {
            INSTANCE = SqliteUtils(application)
        }

        /**
         * Throws IllegalStateException if initialize has not run yet.
         */
        fun getInstance(): SqliteUtils = checkNotNull(INSTANCE)

        /** The rows of the first trip table (TripDbHelper), newest first. */
        @JvmStatic
        fun getTripHistoryCursor(database: SQLiteDatabase): Cursor =
            database.query("trip_table", null, null, null, null, null, "start_date DESC")

        /** The trip in the cursor's current row of the first trip table; its _id becomes the client id. */
        @JvmStatic
        fun readTrip(cursor: Cursor): Trip {
            // The locations column holds kotlinx JSON, while fare_info below is read with Gson;
            // both must match what insertTrips writes.
            val locations = Json.decodeFromString(ListSerializer(Loc.serializer()), cursor.getString(cursor.getColumnIndexOrThrow("locations")))
            // Locations are re-encoded as a polyline from lat/lon, and the raw row id becomes the
            // client id. For example, _id 17 becomes client_id "17".
            return Trip(
                meters = cursor.getFloat(cursor.getColumnIndexOrThrow("meters")),
                endDate = cursor.getLong(cursor.getColumnIndexOrThrow("end_date")),
                startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_date")),
                fareInfo = Utils.GSON.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("fare_info")), Fare::class.java),
                encoded_polyline_locations = PolyUtil.encode(locations.map { LatLng(it.lat, it.lon) }),
                is_from_trip_estimate = false,
                client_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")).toString(),
            )
        }

        @JvmStatic
        fun insertTrip(context: Context, trip: Trip) = insertTrips(context, listOf(trip))

        /** Adds the trips to the first trip table, each under a new _id. */
        @JvmStatic
        fun insertTrips(context: Context, trips: List<Trip>) {
            // The helper is closed after the loop. Each trip is inserted on its own with no _id,
            // so SQLite assigns a new one and inserting the same trip twice gives two rows.
            TripDbHelper(context).use { helper ->
                val db = helper.writableDatabase
                for (trip in trips) {
                    val values = ContentValues()
                    values.put("meters", trip.meters)
                    values.put("end_date", trip.endDate)
                    values.put("start_date", trip.startDate)
                    // Gson for the fare and kotlinx for the locations, mirroring the decoders in
                    // readTrip.
                    values.put("fare_info", Utils.GSON.toJson(trip.fareInfo))
                    values.put("locations", Json.encodeToString(ListSerializer(Loc.serializer()), trip.locations))
                    db.insert("trip_table", null, values)
                }
            }
        }

        /** Empties the first trip table. */
        @JvmStatic
        fun deleteHistory(context: Context) {
            // A null where clause removes every row.
            TripDbHelper(context).use { it.writableDatabase.delete("trip_table", null, null) }
        }
    }
}
