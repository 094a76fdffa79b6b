/*
 * Collects the driver context, executor service and optional project id through chained setters,
 * then turns them into a DeliveryDriverComponentImpl that also gets a new DriverContextModule.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;

import java.util.concurrent.ExecutorService;

final class ComponentBuilderImpl implements ComponentBuilder {
    private String projectId;
    private ExecutorService executorService;
    private DriverContext driverContext;

    @Override
    public final ComponentBuilder setProjectId(@Nullable String projectId) {
        this.projectId = projectId;
        return this;
    }

    @Override
    public final DeliveryDriverComponent build() {
        // Only driverContext and executorService are checked here; projectId is not, so it may
        // reach the component as null.
        Preconditions2.checkBuilderRequirement(driverContext, DriverContext.class);
        Preconditions2.checkBuilderRequirement(executorService, ExecutorService.class);
        return new DeliveryDriverComponentImpl(new DriverContextModule(), driverContext, projectId, executorService,
                null);
    }

    @Override
    public final ComponentBuilder setExecutorService(ExecutorService executorService) {
        // Calling getClass on a null argument throws NullPointerException, so null is rejected
        // when it is set rather than later at build.
        executorService.getClass();
        this.executorService = (ExecutorService) executorService;
        return this;
    }

    @Override
    public final ComponentBuilder setDriverContext(DriverContext driverContext) {
        driverContext.getClass();
        this.driverContext = driverContext;
        return this;
    }

    private ComponentBuilderImpl() {
        throw null;
    }

    /**
     * DeliveryDriverModule.newBuilder creates instances through this constructor and passes null
     * for the ignored array.
     */
    ComponentBuilderImpl(byte[] unused) {}
}
