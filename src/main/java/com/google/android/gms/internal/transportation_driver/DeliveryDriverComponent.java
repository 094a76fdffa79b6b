/*
 * Lists what a delivery driver component hands out: the task and vehicle managers, the vehicle
 * reporter, the task store, the core context, the route source, and a status logger that may be
 * null.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.DeliveryTaskManager;
import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.DeliveryVehicleManager;
import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.vehiclereporter.DeliveryVehicleReporter;

public interface DeliveryDriverComponent {

    DeliveryTaskManager getDeliveryTaskManager();

    DeliveryVehicleManager getDeliveryVehicleManager();

    DeliveryVehicleReporter getDeliveryVehicleReporter();

    TaskStore getTaskStore();

    TripEventLogger getCoreContext();

    RouteSource getRouteSource();

    @Nullable
    StatusLogger getStatusLogger();
}
