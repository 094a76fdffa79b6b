/*
 * Immutable pair of an int code and a zzbgl cause, built only through two static factories: zzb
 * keeps any code and leaves the cause null, while zzc requires a non-null cause and narrows the
 * code.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.common.base.Preconditions;

final class zzaie {
    private final zzbgl zza;
    private final int zzb;

    private zzaie(int code, zzbgl cause) {
        this.zzb = code;
        this.zza = cause;
    }

    static zzaie zzb(int code) {
        Preconditions.checkState(true);
        return new zzaie(code, null);
    }

    static zzaie zzc(int code, zzbgl cause) {
        // Any code other than 4 is stored as 5.
        if (code != 4) {
            code = 5;
        }
        Preconditions.checkState(true);
        return new zzaie(code, Preconditions.checkNotNull(cause));
    }

    final zzbgl zza() {
        return this.zza;
    }

    final int zzd() {
        return this.zzb;
    }
}
