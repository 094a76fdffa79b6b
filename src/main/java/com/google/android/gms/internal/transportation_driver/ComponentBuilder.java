/*
 * Fluent builder contract for a DeliveryDriverComponent: each setter returns the builder for
 * chaining, and build creates the component from the values given.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;

import java.util.concurrent.ExecutorService;

public interface ComponentBuilder {
    DeliveryDriverComponent build();

    ComponentBuilder setDriverContext(DriverContext driverContext);

    ComponentBuilder setExecutorService(ExecutorService executorService);

    ComponentBuilder setProjectId(@Nullable String projectId);
}
