package midanix.ridemeter.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The first trip table: one row per trip with its fare and route stored as JSON (the version-1
 * schema that TripsDatabase migrates from). SqliteUtils reads and writes its rows.
 */
public class TripDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "trips.db";
	private static final int DATABASE_VERSION = 1;

	public TripDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE trip_table (" +
				"_id INTEGER PRIMARY KEY NOT NULL," +
				"meters REAL NOT NULL," +
				"end_date INTEGER NOT NULL," +
				"start_date INTEGER NOT NULL," +
				"fare_info TEXT," +
				"locations TEXT NOT NULL" + " )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
