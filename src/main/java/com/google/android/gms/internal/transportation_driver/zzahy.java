/*
 * Forwards tasks to a delegate executor until zza() swaps in a direct executor; the volatile field
 * lets execute calls on other threads see the swap.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

final class zzahy implements Executor {
    private volatile Executor zza;

    public zzahy(Executor delegate) {
        this.zza = delegate;
    }

    @Override
    public final void execute(Runnable command) {
        this.zza.execute(command);
    }

    public final void zza() {
        this.zza = MoreExecutors.directExecutor();
    }
}
