/*
 * Describes a vehicle status record as an abstract value type. It has primitive getters for
 * counts, position, motion and charging, nullable getters for locations, route info, timestamps
 * and trip states, and a toBuilder method. createDefault supplies a VehicleStatusBuilderImpl whose
 * fifteen primitive properties start at zero or false.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

public abstract class VehicleStatus2 {
    public abstract int getPriority();

    public abstract int getRetryCount();

    public abstract int getSequence();

    public abstract int getStatusCode();

    public abstract double getAccuracy();

    public abstract double getAltitude();

    public abstract double getBearing();

    public abstract double getDistance();

    public abstract double getDuration();

    public abstract double getHeading();

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract double getSpeed();

    public abstract boolean isCharging();

    public abstract boolean isMoving();

    @Nullable
    public abstract KeyValues getDestination();

    @Nullable
    public abstract KeyValues getLocation();

    @Nullable
    public abstract KeyValues getOrigin();

    @Nullable
    public abstract KeyValues getVehicleLocation();

    @Nullable
    public abstract RouteInfo getRouteInfo();

    public abstract VehicleStatusBuilder2 toBuilder();

    @Nullable
    public abstract Timestamp2 getDestinationTime();

    @Nullable
    public abstract Timestamp2 getEndTime();

    @Nullable
    public abstract Timestamp2 getOriginTime();

    @Nullable
    public abstract Timestamp2 getStartTime();

    @Nullable
    public abstract Timestamp2 getVehicleTime();

    @Nullable
    public abstract TripState getDestinationState();

    @Nullable
    public abstract TripState getNextStop();

    @Nullable
    public abstract TripState getTripState();

    // Builder with every primitive property preset to its zero value.
    public static VehicleStatusBuilder2 createDefault() {
        // None of the object-typed properties, such as the KeyValues, RouteInfo, Timestamp2 and
        // TripState ones, are set here; they keep whatever VehicleStatusBuilderImpl starts them
        // with.
        VehicleStatusBuilderImpl builder = new VehicleStatusBuilderImpl();
        builder.setAccuracy(0.0);
        builder.setPriority(0);
        builder.setAltitude(0.0);
        builder.setBearing(0.0);
        builder.setDistance(0.0);
        builder.setDuration(0.0);
        builder.setHeading(0.0);
        builder.setCharging(false);
        builder.setMoving(false);
        builder.setRetryCount(0);
        builder.setSequence(0);
        builder.setLongitude(0.0);
        builder.setStatusCode(0);
        builder.setSpeed(0.0);
        builder.setLatitude(0.0);
        return builder;
    }
}
