/*
 * Async step that DriverApi chains after its logging-setup future. It serializes the route options
 * and sends them, with a prebuilt request, through a service instance looked up from the context.
 * When no instance exists for the context, it yields an already-completed void future, so the
 * chain still goes on to ContextReadyCallback.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import android.content.Context;

import com.google.android.gms.internal.transportation_driver.zzagz;
import com.google.android.gms.internal.transportation_driver.zzazg;
import com.google.android.gms.internal.transportation_driver.zzbax;
import com.google.android.gms.internal.transportation_driver.zzke;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

final class ComputeRoutesFunction implements AsyncFunction {
    private final Context ctx;
    private final zzagz request;
    private final zzbax routeOptions;

    ComputeRoutesFunction(Context context, zzagz requestPtr, zzbax options) {
        super();
        this.ctx = context;
        this.request = requestPtr;
        this.routeOptions = options;
    }

    @Override
    public final ListenableFuture apply(Object unused) {
        // The input is the Void result of the previous stage and plays no further part.
        Void unusedCast = (Void) unused;
        int unusedOption = DriverApi.DEFAULT_OPTION;
        // The options are serialized before the lookup, so this work happens even when no instance
        // is found.
        byte[] unusedIntPtr = this.routeOptions.zzR();

        zzke currentInstance = zzke.zzc(this.ctx);
        if (currentInstance != null) {
            zzazg peer = zzazg.zza(this.ctx);
            zzagz requestPtr = this.request;
            return currentInstance.zzi()
                    .zzc(peer, requestPtr, unusedIntPtr);
        } else {
            return Futures.immediateVoidFuture();
        }
    }
}
