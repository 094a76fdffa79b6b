// Stand-in for play-services-location's LocationRequest (see LocationServices): how often and how far
// apart the platform's updates are asked for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis < 0 ? b.intervalMillis : b.minUpdateIntervalMillis;
        minUpdateDistanceMeters = b.minUpdateDistanceMeters;
    }

    public int getPriority() { return priority; }
    public long getIntervalMillis() { return intervalMillis; }
    public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }
    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }

    public static final class Builder {
        private int priority;
        private long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder(long intervalMillis) {
            this(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalMillis);
        }

        /**
         * Unlike the library's builder, no setter here rejects a negative value or an unknown
         * priority, so any value passes into the request.
         */
        public Builder setIntervalMillis(long intervalMillis) { this.intervalMillis = intervalMillis; return this; }
        public Builder setMinUpdateIntervalMillis(long millis) { this.minUpdateIntervalMillis = millis; return this; }
        /**
         * This and setWaitForAccurateLocation are ignored here, while the library's builder keeps
         * both in the request it builds.
         */
        public Builder setMaxUpdateDelayMillis(long millis) { return this; }
        public Builder setMinUpdateDistanceMeters(float meters) { this.minUpdateDistanceMeters = meters; return this; }
        public Builder setWaitForAccurateLocation(boolean wait) { return this; }
        public Builder setPriority(int priority) { this.priority = priority; return this; }

        public LocationRequest build() { return new LocationRequest(this); }
    }
}
