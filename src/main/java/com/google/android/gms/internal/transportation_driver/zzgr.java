/*
 * Shares one provider of an absent Guava Optional and creates zzgo builders.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.common.base.Optional;

/**
 * Creates a {@link zzgs}.
 */
public final class zzgr {
  static final zzaza zza = zzayy.zza(Optional.absent());

  public static zzgs zza() {
    return new zzgo(null);
  }
}
