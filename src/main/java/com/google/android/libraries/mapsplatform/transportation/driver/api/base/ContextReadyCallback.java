/*
 * Listens on DriverApi's startup future. On success it hands the startup context to
 * DriverApi.onReady. On failure it does nothing, so onReady is not called.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import android.content.Context;

import com.google.common.util.concurrent.FutureCallback;

import java.lang.ref.WeakReference;
import java.util.Objects;

final class ContextReadyCallback implements FutureCallback {
    final Context context;
    final DriverApi driverApi;

    ContextReadyCallback(DriverApi api, Context context) {
        super();
        this.context = context;
        Objects.requireNonNull(api);
        this.driverApi = api;
    }

    @Override
    public final void onFailure(Throwable res) {
    }

    @Override
    public final void onSuccess(Object res) {
        Void ignored = (Void) res;
        // onReady receives the context only through a weak reference, so overrides must check
        // get() for null before using it.
        WeakReference contextRef = new WeakReference(this.context);
        this.driverApi.onReady(contextRef);
    }
}
