/*
 * Finishes the server-version lookup that DriverApi starts. Either way, it calls zza on
 * DriverApi's telemetry client, so telemetry starts whether or not the lookup succeeded. On
 * success the metadata is stored first; on failure the throwable is logged through
 * DriverApi.LOGGER.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import com.google.android.gms.internal.transportation_driver.zzadw;
import com.google.android.gms.internal.transportation_driver.zzbn;
import com.google.android.gms.internal.transportation_driver.zzwk;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Objects;

final class ServerVersionCallback implements FutureCallback {
    final DriverApi driverApi;

    ServerVersionCallback(DriverApi api) {
        super();
        Objects.requireNonNull(api);
        this.driverApi = api;
    }

    @Override
    public final void onFailure(Throwable thrown) {
        this.driverApi.getTelemetryClient().zza();
        // The log entry carries the throwable plus a fixed call-site description, and then the
        // message.
        zzwk logApi = (zzwk) ((zzwk) DriverApi.LOGGER.zzb())
                .zzo(thrown);
        String callbackClass = "com/google/android/libraries/mapsplatform/transportation/driver/api/base/DriverApi$1";
        zzwk siteApi = (zzwk) logApi.zzn(callbackClass, "onFailure", 111, "DriverApi.java");
        String message = "Failed to get ServerVersionMetadata";
        siteApi.zzp(message);
    }

    @Override
    public final void onSuccess(Object result) {
        zzadw metadata = (zzadw) result;
        // The metadata goes into the same zzbn.zza() object that DriverApi passed to the telemetry
        // client, and it is stored before zza is called.
        zzbn.zza()
                .zzd(metadata);
        this.driverApi.getTelemetryClient().zza();
    }
}
