/*
 * Async step that DriverApi chains after its logging-setup future when the runtime check is false
 * or throws. It serializes the options and sends the bytes through the service instance looked up
 * from the context. With no instance, it returns a completed void future, so the chain still
 * reaches ContextReadyCallback.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import android.content.Context;

import com.google.android.gms.internal.transportation_driver.zzazg;
import com.google.android.gms.internal.transportation_driver.zzbax;
import com.google.android.gms.internal.transportation_driver.zzke;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

final class SimpleRequestFunction implements AsyncFunction {
    private final Context ctx;
    private final zzbax request;

    SimpleRequestFunction(Context context, zzbax requestPtr) {
        super();
        this.ctx = context;
        this.request = requestPtr;
    }

    @Override
    public final ListenableFuture apply(Object unused) {
        Void unusedEllipsis = (Void) unused;
        int unusedOption = DriverApi.DEFAULT_OPTION;
        // Serialization runs before the lookup, so it happens even when no instance is found.
        byte[] unusedF = this.request.zzR();

        zzke currentInstance = zzke.zzc(this.ctx);
        if (currentInstance != null) {
            zzazg peer = zzazg.zza(this.ctx);
            return currentInstance.zzi()
                    .zzb(peer, unusedF);
        } else {
            return Futures.immediateVoidFuture();
        }
    }
}
