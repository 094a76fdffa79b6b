/*
 * Serves trip history from SQLite, first moving any history still stored as a JSON string in
 * shared preferences into the database. getTrips decides by two flags. Once the SQLite flag is set
 * it only queries. Otherwise it parses the stored array, either as Ride objects converted one by
 * one to Trips or as Trips when the converted flag says so, then inserts them and sets the flag.
 * addTrip inserts a trip on a background task, updates the history preference and posts the trip,
 * printing and ignoring any posting error.
 */
package midanix.ridemeter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import midanix.ridemeter.R;
import midanix.ridemeter.common.util.Utils;
import midanix.ridemeter.models.Ride;
import midanix.ridemeter.models.Trip;
import midanix.ridemeter.rest.PostTrip;
import midanix.ridemeter.sql.SqliteUtils;

public class MigrateDb {

	private static final MigrateDb mInstance = new MigrateDb();

	private MigrateDb() {
		// Empty
	}

	/**
	 * Reads a top-level JSON array one element at a time with the shared Gson instance; input that
	 * is not an array throws, and "[]" gives an empty list.
	 */
	private List<Ride> deserializeRides(String serialized) throws IOException {
		InputStream in = new ByteArrayInputStream(serialized.getBytes(Charset.forName("UTF-8")));
		final JsonReader reader = new JsonReader(new InputStreamReader(in));
		final List<Ride> rides = new ArrayList<>();

		reader.beginArray();
		while (reader.hasNext()) {
			rides.add(Utils.GSON.fromJson(reader, Ride.class));
		}
		reader.endArray();
		reader.close();

		return rides;
	}

	/**
	 * This mirrors deserializeRides but reads Trip elements.
	 */
	private List<Trip> deserializeTrips(String serialized) throws IOException {
		InputStream in = new ByteArrayInputStream(serialized.getBytes(Charset.forName("UTF-8")));
		final JsonReader reader = new JsonReader(new InputStreamReader(in));
		final List<Trip> trips = new ArrayList<>();

		reader.beginArray();
		while (reader.hasNext()) {
			trips.add(Utils.GSON.fromJson(reader, Trip.class));
		}
		reader.endArray();
		reader.close();

		return trips;
	}


	public static MigrateDb getInstance() {
		return mInstance;
	}

	private static List<Trip> migrate(List<Ride> rides) {
		final List<Trip> ret = new ArrayList<>();
		for (Ride ride : rides) {
			ret.add(ride.convertToTrip());
		}
		return ret;
	}

	public synchronized void addTrip(Context context, Trip trip) {
		new AddTripTask(context).execute(trip);
	}

	public synchronized Cursor getTrips(Context context, SQLiteDatabase database) {
		final SharedPreferences preferences = SharedPreferencesUtils.getPrefs(context);
		final String historyKey = context.getString(R.string.history_list);
		final String isMigrated = context.getString(R.string.shared_prefs_has_migrated_db);

		// converted records that the stored string already holds Trip JSON rather than Ride JSON.
		final boolean converted = preferences.getBoolean(isMigrated, false);

		// If it's already migrated SQLite properly load it from there!
		if (SharedPreferencesUtils.getIsMigratedToSqlite(context)) {
			return SqliteUtils.getTripHistoryCursor(database);
		}

		// If it's not migrated, but there's no history at all, add it normally!
		final String unparsedRides = preferences.getString(historyKey, "");
		// No stored history means there is nothing to move, so the flag is set and the table is
		// queried as it is.
		if (unparsedRides.equals("")) {
			SharedPreferencesUtils.setIsMigratedToSqlite(context, true);
			return SqliteUtils.getTripHistoryCursor(database);
		}

		// It's not in trips yet,
		if (!converted) {
			final List<Ride> rides;
			try {
				rides = deserializeRides(unparsedRides);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("failed to parse Rides");
			}

			// Trips are inserted before the converted flag is saved; if insertion throws, the next
			// call parses the Ride data again.
			SqliteUtils.insertTrips(context, migrate(rides));
			preferences.edit().putBoolean(isMigrated, true).apply();
		} else {
			// Reached when converted is already true but the SQLite flag is not; the string is
			// parsed directly as trips.
			try {
				SqliteUtils.insertTrips(context, deserializeTrips(unparsedRides));
			} catch (IOException e) {
				throw new RuntimeException("failed to parse Trips");
			}
		}

		// This is set only after insertion succeeds, so a parse failure leaves the migration to be
		// retried on the next call.
		SharedPreferencesUtils.setIsMigratedToSqlite(context, true);
		return SqliteUtils.getTripHistoryCursor(database);
	}

	private class AddTripTask extends AsyncTask<Trip, Void, Void> {
		private final Context mContext;

		AddTripTask(Context context) {
			mContext = context;
		}

		protected Void doInBackground(Trip... params) {
			// Only the first argument is used; addTrip always passes exactly one trip.
			final Trip trip = params[0];

			SqliteUtils.insertTrip(mContext, trip);
			SharedPreferencesUtils.updateHistory(mContext, true);

			// Posting happens after the local insert, and any failure is printed and ignored, so
			// the trip stays stored even when the upload fails.
			try {
				PostTrip.postTrip(trip);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
