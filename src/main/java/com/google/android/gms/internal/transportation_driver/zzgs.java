package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;

import java.util.concurrent.ExecutorService;

/** A builder for {@link zzgt}. */
public interface zzgs {

  /**
   * Sets the {@link ExecutorService} for the component.
   */
  zzgs zzb(ExecutorService executor);

  /**
   * Required: in zzgo, zza() fails if this was never set, and null is rejected here.
   */
  zzgs zzd(DriverContext driverContext);

  /**
   * Optional: null or omitting the call is accepted, and the value is passed through to zzgq.
   */
  zzgs zzc(@Nullable String providerId);

  /**
   * Creates a {@link zzgt}.
   */
  zzgt zza();
}
