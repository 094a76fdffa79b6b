/*
 * Base driver session object. Its constructor wires telemetry, process-lifecycle observation,
 * queued session listeners, a startup request chain and network monitoring around one shared
 * session state, and shutdown undoes these. Telemetry starts either at once or after a
 * server-version lookup completes. The startup chain runs a logging-setup call, then one of two
 * request functions chosen by a runtime check, and calls onReady only if every stage succeeds.
 * Process lifecycle observers are added and removed from the main looper, as ProcessLifecycleOwner
 * expects.
 */
package com.google.android.libraries.mapsplatform.transportation.driver.api.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.internal.transportation_driver.zzagy;
import com.google.android.gms.internal.transportation_driver.zzagz;
import com.google.android.gms.internal.transportation_driver.zzazg;
import com.google.android.gms.internal.transportation_driver.zzbaq;
import com.google.android.gms.internal.transportation_driver.zzbat;
import com.google.android.gms.internal.transportation_driver.zzbaw;
import com.google.android.gms.internal.transportation_driver.zzbax;
import com.google.android.gms.internal.transportation_driver.zzbn;
import com.google.android.gms.internal.transportation_driver.zzcz;
import com.google.android.gms.internal.transportation_driver.zzgc;
import com.google.android.gms.internal.transportation_driver.zzgd;
import com.google.android.gms.internal.transportation_driver.zzgk;
import com.google.android.gms.internal.transportation_driver.zzhw;
import com.google.android.gms.internal.transportation_driver.zzia;
import com.google.android.gms.internal.transportation_driver.zzib;
import com.google.android.gms.internal.transportation_driver.zziz;
import com.google.android.gms.internal.transportation_driver.zzjd;
import com.google.android.gms.internal.transportation_driver.zzjf;
import com.google.android.gms.internal.transportation_driver.zzke;
import com.google.android.gms.internal.transportation_driver.zzsa;
import com.google.android.gms.internal.transportation_driver.zzwn;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.gnss.zzk;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.gnss.zzn;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.gnss.zzo;
import com.google.android.libraries.navigation.NavigationApi;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DriverApi {
    /**
     * Shared log handle that ServerVersionCallback writes through.
     */
    final static zzwn LOGGER;
    private final static String LOG_TAG;
    @NonNull
    protected final static List pendingInitListeners;
    private final zzhw networkMonitor;
    @Nullable
    private final ConnectivityManager connectivityManager;
    private final zzjd telemetryClient;
    public final static int DEFAULT_OPTION;
    private final zzgd processLifecycleObserver;
    protected final zzgk sessionState;
    @Nullable
    protected final zzcz grpcChannel;

    @Nullable
    protected zzo gnssClient;

    private final zzk lifecycleObserver = new zzk();


    /**
     * channel and logger may be null. A null channel makes shutdown skip closing it, and a null
     * logger makes telemetry start immediately.
     */
    protected DriverApi(@Nullable zzcz channel, Context context, zzgk state, @Nullable zzsa logger) {
        super();
        this.grpcChannel = channel;
        this.sessionState = state;
        this.processLifecycleObserver = new zzgd(this.sessionState);
        // This one flag both chooses how telemetry starts and is passed into the telemetry client.
        boolean crashReportingEnabled = zzbat.zza();
        this.telemetryClient = new zzjd(context, zziz.DRIVER, "6.99.0", zzbn.zza(),
                crashReportingEnabled, zzjf.zzd(context));
        // With the flag set and a logger present, the zza start call is deferred to
        // ServerVersionCallback, which makes it on success or failure. Otherwise it is made right
        // here.
        if (crashReportingEnabled && (logger != null)) {
            ListenableFuture future = logger.zzb();
            ServerVersionCallback callback = new ServerVersionCallback(this);
            Futures.addCallback(future, callback, MoreExecutors.directExecutor());
        } else {
            this.telemetryClient.zza();
        }

        zzgc.zza(context, "6.99.0", this.telemetryClient);
        zzia.zza(zzib.DRIVER, "6.99.0", NavigationApi.getNavSDKVersion());

        // Registration is posted rather than run directly, so off the main thread it happens after
        // this constructor returns.
        Handler handler = new Handler(Looper.getMainLooper());
        LifecycleRegistrar registrar = new LifecycleRegistrar(this.processLifecycleObserver);
        handler.post(registrar);
        // Each queued listener gets this instance's session state, and the list is then emptied so
        // a later instance does not notify them again.
        List pendingInitListeners = DriverApi.pendingInitListeners;
        Iterator iter = pendingInitListeners.iterator();
        while (iter.hasNext()) {
            SessionListener listener = (SessionListener) iter.next();
            listener.onSessionReady(this.sessionState);
        }
        pendingInitListeners.clear();

        ListenableFuture clearcutLogBuilderFuture;
        // A RuntimeException from the lookup or call becomes a failed future rather than escaping
        // the constructor. transformAsync then skips the request step, and the failure reaches
        // ContextReadyCallback.onFailure.
        try {
            zzke currentInstance = zzke.zzc(context);
            if (currentInstance != null) {
                zzazg contextWrapper = zzazg.zza(context);
                String[] tags = {"CABRIO_DRIVER"};
                ListenableFuture future = currentInstance.zzi().zza(contextWrapper, 1, tags, null);
                clearcutLogBuilderFuture = future;
            } else {
                // With no instance for this context, a completed future lets the chain continue to
                // the request step.
                ListenableFuture future = Futures.immediateVoidFuture();
                clearcutLogBuilderFuture = future;
            }
        } catch (RuntimeException e) {
            ListenableFuture future = Futures.immediateFailedFuture(e);
            clearcutLogBuilderFuture = future;
        }

        // The options message holds only the app's package name. The zzbax returned by zzP is what
        // both request paths send.
        zzbaw options = zzbax.zzc();
        String packageName = context.getPackageName();
        options.zza(packageName);
        zzbax options2 = (zzbax) options.zzP();

        // A failing check falls back to the direct request.
        boolean useChimeraServer;
        try {
            useChimeraServer = zzbaq.zza();
        } catch (RuntimeException e) {
            useChimeraServer = false;
        }
        // When the check is true, the options are also placed into a zzagz request under the
        // zzbax.zzb key, and ComputeRoutesFunction sends both. Otherwise SimpleRequestFunction
        // sends only the options.
        if (useChimeraServer) {
            zzagy requestBuilder = zzagz.zza();
            requestBuilder.zzb(zzbax.zzb, options2);
            zzagz request = (zzagz) requestBuilder.zzP();

            // The direct executor runs each step on whichever thread completed the previous
            // future.
            clearcutLogBuilderFuture = Futures.transformAsync(clearcutLogBuilderFuture, new ComputeRoutesFunction(context, request, options2), MoreExecutors.directExecutor());
        } else {
            clearcutLogBuilderFuture = Futures.transformAsync(clearcutLogBuilderFuture, new SimpleRequestFunction(context, options2), MoreExecutors.directExecutor());
        }

        ContextReadyCallback callback2 = new ContextReadyCallback(this, context);

        // The callback fires once the whole chain settles, so onReady runs only after the request
        // step's future succeeds.
        Futures.addCallback(clearcutLogBuilderFuture, callback2, MoreExecutors.directExecutor());

        // getSystemService may return null. The monitor then gets the session state but no
        // connectivity registration, and shutdown skips unregistering.
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        zzhw monitor = new zzhw();
        monitor.zzc(this.sessionState);
        if (this.connectivityManager != null) {
            monitor.zza(this.connectivityManager);
        }
        this.networkMonitor = monitor;
    }

    static {
        DEFAULT_OPTION = 0;
        LOG_TAG = "DriverApi";
        zzwn logger = zzwn.zzf("com/google/android/libraries/mapsplatform/transportation/driver/api/base/DriverApi");
        LOGGER = logger;
        pendingInitListeners = new CopyOnWriteArrayList();
    }

    /**
     * Static, so it can be toggled without any DriverApi instance.
     */
    public static void setAbnormalTerminationReportingEnabled(boolean isEnabled) {
        zzjd.zzc(isEnabled);
    }

    /**
     * Close failures are logged and not rethrown, so the telemetry, lifecycle and network teardown
     * below still runs.
     */
    protected void shutdown() {
        zzcz grpcChannel = this.grpcChannel;
        if (grpcChannel != null) {
            try {
                grpcChannel.close();
            } catch (Exception e) {
                SentryLogcatAdapter.e(LOG_TAG, "Error closing grpc channel: ".concat(e.toString()));
            }
        }
        this.telemetryClient.zzb();
        // Removal is posted to the same main looper as registration, so a registration still
        // queued from the constructor runs first.
        new Handler(Looper.getMainLooper()).post(() -> {
            Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
            lifecycle.removeObserver(this.processLifecycleObserver);
            lifecycle.removeObserver(this.lifecycleObserver);
        });
        // Unregistering happens only when the constructor found a connectivity manager, matching
        // the registration step.
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            this.networkMonitor.zzb(connectivityManager);
        }
    }

    @Nullable
    protected final zzo createGnssClient(Context context, zzn listener) {
        return zzo.zza(context, listener, this.lifecycleObserver);
    }

    /**
     * Subclass hook, empty here. It is called from ContextReadyCallback on whatever thread
     * completes the startup chain.
     */
    protected void onReady(@NonNull WeakReference ctxRef) {}

    /**
     * Lets ServerVersionCallback start telemetry once the version lookup finishes.
     */
    final zzjd getTelemetryClient() {
        return this.telemetryClient;
    }

    @Deprecated
    public interface FleetEngineConfig {
        @NonNull
        String fleetEngineServiceEndpoint();
    }
}
