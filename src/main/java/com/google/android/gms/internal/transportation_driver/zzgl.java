package com.google.android.gms.internal.transportation_driver;

import com.google.common.util.concurrent.FutureCallback;

import java.util.Objects;

/**
 * Callback that, on success, adds the resolved string (when non-empty) to the builder, and in
 * every case logs the built event.
 */
final class zzgl implements FutureCallback {
  final zzgm zzb;
  final zzaxg zza;

  /**
   * config must not be null. builder is stored as given and is built and logged in both callbacks.
   */
  zzgl(zzgm config, zzaxg builder) {
    this.zza = builder;
    this.zzb = Objects.requireNonNull(config);
  }

  @Override
  public final void onFailure(Throwable t) {
    // The throwable is not recorded, but the event is still built and logged, so every outcome
    // produces one log call.
    zzaxh event = (zzaxh) zza.zzP();
    zzb.zzaC().zza(event);
  }

  @Override
  public final void onSuccess(Object o) {
    // The future must yield a non-null String. An empty one only skips setting the token.
    String token = (String) o;
    if (!token.isEmpty()) {
      // Set the received token into the builder before logging.
      zzauw tokenBuilder = zzaux.zzc();
      tokenBuilder.zza(token);
      zza.zzj(tokenBuilder);
    }
    zzaxh event = (zzaxh) zza.zzP();
    zzb.zzaC().zza(event);
  }
}
