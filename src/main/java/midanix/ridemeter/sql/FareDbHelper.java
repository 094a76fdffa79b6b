/*
 * Creates and opens the SQLite file of custom fares, with one table whose rows hold a display
 * name, five charges or rates, a minimum fare, and integer metric and service columns.
 */
package midanix.ridemeter.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FareDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "custom_fares.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	public FareDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String SQL_CREATE_CUSTOM_FARE_TABLE = "CREATE TABLE custom_fare_table (" +
				"_id" 					+ " INTEGER PRIMARY KEY," +
				"display_name" 			+ " TEXT," +
				"base" 					+ " REAL," +
				"minute_rate" 			+ " REAL," +
				"mile_rate" 			+ " REAL," +
				"safe_ride_fee" 		+ " REAL," +
				"minimum_fare"  		+ " REAL," +
				"cancellation_fee" 		+ " REAL," +
				"metric" 				+ " INTEGER," +
				"service" 				+ " INTEGER" + " )";
		db.execSQL(SQL_CREATE_CUSTOM_FARE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored fare before onCreate rebuilds the empty table.
		db.execSQL("DROP TABLE IF EXISTS custom_fare_table");
		onCreate(db);
	}
}
