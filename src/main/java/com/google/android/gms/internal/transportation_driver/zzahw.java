/*
 * Wraps a zzbbi listener so each callback is posted to the executor from zzb.zzq() and reaches the
 * delegate only while zza is false. Once the close callback zzc has run, zza stays true, so
 * header, message or ready callbacks queued behind it on that executor are dropped.
 */
package com.google.android.gms.internal.transportation_driver;

import java.util.Objects;

final class zzahw extends zzbbi {
    final zzaia zzb;
    /**
     * Within this class it is read and written only inside tasks run on zzq(), so that executor's
     * task order decides which callbacks still get through.
     */
    boolean zza = false;
    private final zzbbi zzc;

    zzahw(zzaia context, zzbbi delegate) {
        this.zzb = Objects.requireNonNull(context);
        this.zzc = delegate;
    }

    @Override
    public final void zza(final zzbfc metadata) {
        this.zzb.zzq().execute(() -> {
            if (!this.zza) {
                this.zzc.zza(metadata);
            }
        });
    }

    @Override
    public final void zzb(final Object message) {
        this.zzb.zzq().execute(() -> {
            if (!this.zza) {
                this.zzc.zzb(message);
            }
        });
    }

    @Override
    public final void zzc(final zzbgl status, final zzbfc metadata) {
        this.zzb.zzq().execute(() -> {
            if (!this.zza) {
                // The finally block marks the listener closed and calls zzs().zza() even when the
                // delegate's close handler throws.
                try {
                    this.zzc.zzc(status, metadata);
                } finally {
                    // Nothing is forwarded after close; remaining tasks run directly.
                    this.zza = true;
                    this.zzb.zzs().zza();
                }
            }
        });
    }

    @Override
    public final void zzd() {
        this.zzb.zzq().execute(() -> {
            if (!this.zza) {
                this.zzc.zzd();
            }
        });
    }
}
