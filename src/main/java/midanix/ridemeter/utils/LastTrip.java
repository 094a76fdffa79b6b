/*
 * Holds one process-wide Trip reference, created eagerly, that any caller can read or replace; it
 * stays null until it is first set.
 */
package midanix.ridemeter.utils;

import midanix.ridemeter.models.Trip;

public class LastTrip {

	private static final LastTrip instance = new LastTrip();

	public static LastTrip getInstance() {
		return instance;
	}

	private LastTrip() {
	}

	private Trip mLastTrip;

	public Trip getLastTrip() {
		return mLastTrip;
	}

	public void setLastTrip(Trip lastTrip) {
		mLastTrip = lastTrip;
	}
}
