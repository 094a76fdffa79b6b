/*
 * Builder for the component: the setters store a DriverContext, an ExecutorService and a nullable
 * provider id and return this for chaining. zza then builds a zzgq with a new zzfg. A null context
 * or executor is rejected at once.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

final class zzgo implements zzgs {
  private DriverContext zza;
  private ExecutorService zzc;
  private String zzb;

  /**
   * Throws at once; instances come only from the byte[] constructor, which zzgr.zza calls with
   * null.
   */
  private zzgo() {
    throw null;
  }

  zzgo(byte[] marker) {}

  @Override
  public final zzgs zzd(DriverContext driverContext) {
    this.zza = Objects.requireNonNull(driverContext);
    return this;
  }


  @Override
  public final zzgs zzb(ExecutorService executor) {
    this.zzc = Objects.requireNonNull(executor);
    return this;
  }

  @Override
  public final zzgs zzc(@Nullable String providerId) {
    this.zzb = providerId;
    return this;
  }

  @Override
  public final zzgt zza() {
    zzayz.zzb(zza, DriverContext.class);
    zzayz.zzb(zzc, ExecutorService.class);
    return new zzgq(
        new zzfg(), zza, zzb, zzc, null);
  }
}
