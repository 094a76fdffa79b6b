/*
 * Provider that builds a new zzgz on each zzb call. It uses the driver context's provider id and
 * vehicle id, a zzays handle on the second provider, and a new zzgm from the third provider.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;

public final class zzgu implements zzayx {
  private final zzaza zza;
  private final zzaza zzb;
  private final zzaza zzc;

  @Override
  public final Object zzb() {
    DriverContext driverContext = (DriverContext) zza.zzb();
    // The second provider is handed on through zzayw.zzc rather than resolved here; the third must
    // be a zzgn or the cast fails.
    zzays routeSource = zzayw.zzc(zzb);
    zzgm coreLogger = ((zzgn) zzc).zzb();

    return new zzgz(
        driverContext.getProviderId(),
        driverContext.getVehicleId(),
        routeSource,
        coreLogger);
  }

  private zzgu(
      zzaza contextProvider, zzaza routeSourceProvider, zzaza coreProvider) {
    this.zza = contextProvider;
    this.zzb = routeSourceProvider;
    this.zzc = coreProvider;
  }

  public static zzgu zza(zzaza contextProvider, zzaza routeSourceProvider, zzaza coreProvider) {
    return new zzgu(
        contextProvider,
        routeSourceProvider,
        coreProvider);
  }
}
