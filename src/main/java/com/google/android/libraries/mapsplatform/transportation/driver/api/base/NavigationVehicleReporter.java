/*
 * Base for vehicle reporters. Each public method first calls a session method with this reporter's
 * id, then an abstract hook that a subclass implements. Any RuntimeException or Error from either
 * step is passed to zzgc.zzb and rethrown unchanged, so callers see the original exception. If the
 * session call throws, the hook is not run.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.transportation_driver.zzgc;
import com.google.android.gms.internal.transportation_driver.zzgk;

import java.util.concurrent.TimeUnit;

public abstract class NavigationVehicleReporter {
    protected final int reporterId;
    protected final zzgk session;

    protected abstract void onLocationTrackingEnabled();

    protected abstract void onLocationTrackingDisabled();

    protected abstract boolean queryLocationTracking();

    protected abstract void onLocationReportingIntervalSet(long intervalSeconds, @NonNull TimeUnit timeUnit);

    protected abstract long queryReportingIntervalMillis();

    protected abstract void onSupplementalLocationSet(@NonNull Location location);

    /**
     * The session and id stored here are what every public method forwards on each call.
     */
    protected NavigationVehicleReporter(zzgk session, int reporterId, com.google.android.libraries.mapsplatform.transportation.driver.internal.route.zzg proxy) {
        super();
        this.session = session;
        this.reporterId = reporterId;
    }

    public void disableLocationTracking() {
        try {
            session.zzas(this.reporterId);
            onLocationTrackingDisabled();
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }

    public void enableLocationTracking() {
        try {
            session.zzar(this.reporterId);
            onLocationTrackingEnabled();
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }

    /**
     * The returned value comes from the subclass hook, not from the session call.
     */
    public long getLocationReportingIntervalMillis() {
        try {
            session.zzav(this.reporterId);
            return queryReportingIntervalMillis();
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }

    public boolean isLocationTrackingEnabled() {
        try {
            session.zzat(this.reporterId);
            return queryLocationTracking();
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }

    /**
     * Despite its name, intervalSeconds is measured in timeUnit.
     */
    public void setLocationReportingInterval(long intervalSeconds, @NonNull TimeUnit timeUnit) {
        try {
            // TimeUnit.convert truncates toward zero, so 1500 milliseconds becomes 1 second and
            // 999 becomes 0. Huge values saturate at Long.MAX_VALUE. The hook still receives the
            // unconverted value and unit.
            long converted = TimeUnit.SECONDS.convert(intervalSeconds, timeUnit);
            session.zzau(converted, this.reporterId);
            onLocationReportingIntervalSet(intervalSeconds, timeUnit);
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }

    public void setSupplementalLocation(@NonNull Location location) {
        try {
            session.zzaw(this.reporterId);
            onSupplementalLocationSet(location);
        } catch (Error | RuntimeException e) {
            zzgc.zzb(e);
            throw e;
        }
    }
}
