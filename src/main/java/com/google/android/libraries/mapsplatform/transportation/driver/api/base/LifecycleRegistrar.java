/*
 * Runnable that DriverApi posts to the main looper so that its observer is added to the
 * process-wide lifecycle there. DriverApi.shutdown later removes the same observer, also on the
 * main looper.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.internal.transportation_driver.zzgd;

final class LifecycleRegistrar implements Runnable {
    private final zzgd observer;

    LifecycleRegistrar(zzgd observer) {
        super();
        this.observer = observer;
    }

    @Override
    public final void run() {
        int unused = DriverApi.DEFAULT_OPTION;
        zzgd observer = this.observer;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);
    }
}
