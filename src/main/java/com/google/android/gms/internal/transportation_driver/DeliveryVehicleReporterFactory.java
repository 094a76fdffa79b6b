/*
 * Produces a DeliveryVehicleReporter on demand. create stores six providers, and each call to get
 * reads one value from each, casts it to the type ReporterModule.provideDeliveryVehicleReporter
 * expects, and passes the result through Preconditions2.checkNotNullFromProvides before returning
 * it. DeliveryDriverComponentImpl wraps this factory in DoubleCheckProvider.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.vehiclereporter.DeliveryVehicleReporter;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.route.RouteTracker;

import java.util.concurrent.ExecutorService;

public final class DeliveryVehicleReporterFactory implements Factory2 {
    private final Provider2 taskStoreProvider;
    private final Provider2 vehicleManagerProvider;
    private final Provider2 tripStateProvider;
    private final Provider2 executorProvider;
    /**
     * Despite its name, the component passes driverCoreProvider here, and get requires it to be a
     * DriverCoreProvider.
     */
    private final Provider2 routeProvider;
    /**
     * Receives routeSourceCacheProvider from the component, and get casts its value to
     * RouteTracker.
     */
    private final Provider2 routeSourceProvider;

    @Override
    public final Object get() {
        // tripStateProvider and routeProvider are cast to their concrete provider classes before
        // get is called, so any other Provider2 in those slots throws ClassCastException; the
        // other four are cast only at the value level.
        DeliveryVehicleReporter output = ReporterModule.provideDeliveryVehicleReporter(
                (TaskStore) taskStoreProvider.get(),
                (VehicleManagerDelegate) vehicleManagerProvider.get(),
                ((TripStateFactory) tripStateProvider).get(),
                (ExecutorService) executorProvider.get(),
                ((DriverCoreProvider) routeProvider).get(),
                (RouteTracker) routeSourceProvider.get());

        Preconditions2.checkNotNullFromProvides(output);
        return output;
    }

    /**
     * The argument order must match the constructor's; since all six are Provider2, swapped
     * arguments still compile and fail only when get runs.
     */
    public static DeliveryVehicleReporterFactory create(Provider2 taskStoreProvider,
                                                        Provider2 vehicleManagerProvider,
                                                        Provider2 tripStateProvider,
                                                        Provider2 executorProvider,
                                                        Provider2 routeProvider,
                                                        Provider2 routeSourceProvider) {
        return new DeliveryVehicleReporterFactory(taskStoreProvider, vehicleManagerProvider,
                tripStateProvider, executorProvider, routeProvider, routeSourceProvider);
    }

    private DeliveryVehicleReporterFactory(Provider2 taskStoreProvider,
                                           Provider2 vehicleManagerProvider,
                                           Provider2 tripStateProvider,
                                           Provider2 executorProvider,
                                           Provider2 routeProvider,
                                           Provider2 routeSourceProvider) {
        this.taskStoreProvider = taskStoreProvider;
        this.vehicleManagerProvider = vehicleManagerProvider;
        this.tripStateProvider = tripStateProvider;
        this.executorProvider = executorProvider;
        this.routeProvider = routeProvider;
        this.routeSourceProvider = routeSourceProvider;
    }
}
