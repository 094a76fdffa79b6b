/*
 * Turns one trip row of a database cursor into display-ready values for a history detail screen.
 * The constructor reads the raw columns and parses the fare_info JSON into a Fare with Gson. It
 * totals the cost through CostUtils from the same row, applying the minimum-fare setting stored in
 * shared preferences. It then formats that total as currency and the elapsed time as text, so the
 * getters only return fields fixed at construction.
 */
package midanix.ridemeter.history;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import midanix.ridemeter.models.Fare;
import midanix.ridemeter.sql.SqliteUtils;
import midanix.ridemeter.utils.CostUtils;
import midanix.ridemeter.utils.SharedPreferencesUtils;
import midanix.ridemeter.common.util.Utils;

public class HistoryDetailViewModel implements Serializable {
    private final float mMeters;
    private final long mEndDate;
    private final long mStartDate;
    private final Fare mFare;
    /**
     * Raw text of the locations column, kept unparsed.
     */
    private final String mLocations;
    private final String mTotalFare;
    private final String mTime;
    private final String mCarType;
    private final float mTotalCost;

    private final int mTripId;

    /**
     * The cursor must already sit on a trip row; getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the six named columns is missing.
     */
    public HistoryDetailViewModel(Cursor cursor, Context context) {
        int metersColumn = cursor.getColumnIndexOrThrow("meters");
        int endDateColumn = cursor.getColumnIndexOrThrow("end_date");
        int startDateColumn = cursor.getColumnIndexOrThrow("start_date");
        int fareColumn = cursor.getColumnIndexOrThrow("fare_info");
        int locationsColumn = cursor.getColumnIndexOrThrow("locations");
        int idColumn = cursor.getColumnIndexOrThrow("_id");

        this.mMeters = cursor.getFloat(metersColumn);
        this.mEndDate = cursor.getLong(endDateColumn);
        this.mStartDate = cursor.getLong(startDateColumn);
        String fare = cursor.getString(fareColumn);
        this.mFare = Utils.GSON.fromJson(fare, Fare.class);
        this.mLocations = cursor.getString(locationsColumn);

        float costFromDistance = CostUtils.getDistanceCost(this.mFare, mMeters);
        float costFromTime = CostUtils.getTimeCost(mFare, mStartDate, mEndDate);
        boolean minimumEnabled = SharedPreferencesUtils.getMinimumFareEnabled(context);
        // The total comes from a trip rebuilt from the whole current row, not from the distance
        // and time costs computed above, and honours the stored minimum-fare switch.
        this.mTotalCost = CostUtils.getCost(SqliteUtils.readTrip(cursor), minimumEnabled).getTotalCost();
        // Elapsed seconds come from the start and end values of the row and feed the formatted
        // time string.
        int secondsElapsed = CostUtils.getSeconds(mStartDate, mEndDate);

        this.mTotalFare = Utils.formatCurrency(mTotalCost, context);
        this.mTime = Utils.formatSeconds(secondsElapsed);
        // The car type label is the fare's display name, so a fare_info column that fails to parse
        // into a Fare cannot give a label.
        this.mCarType = mFare.getDisplayName();

        mTripId = cursor.getInt(idColumn);
    }

    public float getMeters() {
        return mMeters;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public Fare getFare() {
        return mFare;
    }

    public String getLocations() {
        return mLocations;
    }

    public String getTotalFare() {
        return mTotalFare;
    }

    public String getTime() {
        return mTime;
    }

    public String getCarType() {
        return mCarType;
    }

    public float getTotalCost() {
        return mTotalCost;
    }
}
