/*
 * Holds one received message with a countdown of groups still to process. zzb() reports it ready
 * only when that countdown is zero and its map is empty, and zze lets the owner lower the count.
 */
package com.google.android.gms.internal.transportation_driver;

import java.util.LinkedHashMap;
import java.util.Objects;

final class zzaib {
    private final LinkedHashMap zzb = new LinkedHashMap();
    private final Object zza;
    private int zzc;

    zzaib(zzaic parent, Object message, int remaining) {
        Objects.requireNonNull(parent);
        this.zza = message;
        this.zzc = remaining;
    }

    final boolean zza() {
        return this.zzb.isEmpty();
    }

    final boolean zzb() {
        return this.zzb.isEmpty() && this.zzc == 0;
    }

    final Object zzc() {
        return this.zza;
    }

    final int zzd() {
        return this.zzc;
    }

    final void zze(int remaining) {
        this.zzc = remaining;
    }
}
