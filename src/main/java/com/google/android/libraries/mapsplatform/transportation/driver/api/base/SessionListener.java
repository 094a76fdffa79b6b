/*
 * DriverApi's constructor calls this once per queued listener, passing its session state.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import com.google.android.gms.internal.transportation_driver.zzgk;

public interface SessionListener {
    void onSessionReady(zzgk session);
}
