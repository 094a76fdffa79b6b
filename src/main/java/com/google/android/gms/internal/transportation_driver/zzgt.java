/*
 * Accessors of a built component, implemented by zzgq: zzd yields a zzgm, and zzf is the only
 * accessor marked as allowed to return null.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.vehiclereporter.RidesharingVehicleReporter;

public interface zzgt {
  zzgk zzd();

  @Nullable
  zzsa zzf();

  zzcz zze();

  com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.zze zza();

  RidesharingVehicleReporter zzb();

  zzgw zzc();
}
