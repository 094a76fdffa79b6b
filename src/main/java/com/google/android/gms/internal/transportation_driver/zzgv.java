/*
 * Provider that, on each zzb call, resolves its four dependencies, builds a
 * RidesharingVehicleReporter through zzhk.zzc and passes the result to zzayz.zza before returning
 * it. zzgq stores this provider as zzac behind its zzb accessor.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.vehiclereporter.RidesharingVehicleReporter;

public final class zzgv implements zzayx {
  private final zzaza zza;
  private final zzaza zzb;
  private final zzaza zzd;
  private final zzaza zzc;

  @Override
  public final Object zzb() {
    // The casts require the second and third providers to be a zzfn and a zzgn; zzgq passes zzV
    // and zzl.
    RidesharingVehicleReporter reporter =
        zzhk.zzc(
            (zzgw) zza.zzb(),
            ((zzfn) zzb).zzb(),
            ((zzgn) zzc).zzb(),
            (com.google.android.libraries.mapsplatform.transportation.driver.internal.route.zzg) zzd.zzb());
    zzayz.zza(reporter);
    return reporter;
  }

  private zzgv(
      zzaza routeControllerProvider, zzaza vehicleIdProvider, zzaza coreProvider,zzaza routeProvider) {
    this.zza = routeControllerProvider;
    this.zzb = vehicleIdProvider;
    this.zzc = coreProvider;
    this.zzd = routeProvider;
  }

  public static zzgv zza(
      zzaza routeControllerProvider, zzaza vehicleIdProvider, zzaza coreProvider, zzaza routeProvider) {
    return new zzgv(routeControllerProvider, vehicleIdProvider, coreProvider, routeProvider);
  }
}
