/*
 * Adapts a provider so each zzb call resolves the wrapped provider again and returns its value
 * through Optional.of, which throws on null.
 */
package com.google.android.gms.internal.transportation_driver;

import java.util.Optional;

final class zzgp implements zzaza {
  private final zzaza zza;

  zzgp(zzaza provider) {
    this.zza = provider;
  }

  static zzaza access$6900(zzaza provider) {
    return new zzgp(provider);
  }

  @Override
  public final Object zzb() {
    return Optional.of(zza.zzb());
  }
}
