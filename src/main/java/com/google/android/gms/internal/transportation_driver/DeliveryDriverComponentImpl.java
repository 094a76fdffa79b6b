/*
 * Holds the object graph behind a delivery driver component. The constructor turns the driver
 * context, the executor and the optional project id into a network of Provider2 fields, and each
 * getter reads from that network. Providers are chained so that later factories receive earlier
 * providers; for instance, the session provider feeds the context, vehicle status, trip manager,
 * route planner and trip session factories. getDeliveryTaskManager and getDeliveryVehicleManager
 * take a delegate from the graph and combine it with the executor and a DataSourceConfig built on
 * each call, while the other getters return a provider's value directly.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;
import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.DeliveryTaskManager;
import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.DeliveryVehicleManager;
import com.google.android.libraries.mapsplatform.transportation.driver.api.delivery.vehiclereporter.DeliveryVehicleReporter;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.route.RoutePlannerFactory;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.route.RouteSelectorFactory;
import com.google.android.libraries.mapsplatform.transportation.driver.internal.route.RouteTrackerFactory;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.ExecutorService;

final class DeliveryDriverComponentImpl implements DeliveryDriverComponent {
    /**
     * Kept outside the provider graph because createDataSourceConfig and getDeliveryTaskManager
     * read it directly through the static provide methods of the factories.
     */
    private final DriverContext driverContext;

    /**
     * Handed unchanged to each DeliveryTaskManager and DeliveryVehicleManager; inside the graph
     * the same executor is reached through executorProvider.
     */
    private final ExecutorService executorService;

    /**
     * Every provider field below is assigned once in the constructor and only read afterwards, so
     * getters and factories share these provider instances.
     */
    final Provider2 driverContextProvider;
    final Provider2 clientProvider;

    final Provider2 executorProvider;
    final Provider2 tokenProvider;
    final Provider2 storeProvider;
    final Provider2 keyProvider;
    final Provider2 sessionProvider;
    final Provider2 eventProvider;
    final Provider2 coreLoggerProvider;
    final Provider2 contextProvider;
    final Provider2 clockProvider;
    final Provider2 driverCoreProvider;
    final Provider2 tripRecorderProvider;
    final Provider2 retryPolicyProvider;
    final Provider2 retryPolicyListProvider;
    final Provider2 retryPolicyExecutorProvider;
    final Provider2 pollerProvider;
    final Provider2 nullProvider;
    final Provider2 tripStateSourceProvider;
    final Provider2 statusSourceProvider;
    final Provider2 locationSourceProvider;
    final Provider2 vehicleStatusProvider;
    final Provider2 vehicleStatusListProvider;
    final Provider2 emptyOptionalProvider;
    final Provider2 routeFilterProvider;
    final Provider2 timeProvider;
    final Provider2 locationProvider;
    final Provider2 statusReporterProvider;
    final Provider2 clockSetProvider;
    final Provider2 tripEventProvider;
    final Provider2 tripEventSetProvider;
    final Provider2 tripEventLoggerProvider;
    final Provider2 clockSourceProvider;
    final Provider2 clockSourceSetProvider;
    final Provider2 absentGuavaOptionalProvider;
    final Provider2 absentGuavaOptionalProviderTwo;
    final Provider2 routeStatusProvider;
    final Provider2 projectIdProvider;
    final Provider2 statusLoggerProvider;
    final Provider2 statusStoreProvider;
    final Provider2 schedulerProvider;
    final Provider2 tripManagerProvider;
    final Provider2 routeSourceProvider;
    final Provider2 deliveryTaskManagerProvider;
    final Provider2 routeHolderProvider;
    final Provider2 routeCacheProvider;
    final Provider2 vehicleManagerProvider;
    final Provider2 routeFactoryProvider;
    final Provider2 routeProvider;
    final Provider2 routeSelectorProvider;
    final Provider2 routeSourceCacheProvider;
    final Provider2 tripSessionProvider;
    final Provider2 taskStoreProvider;
    final Provider2 tripStateProvider;
    final Provider2 deliveryVehicleReporterProvider;

    @Override
    public final DeliveryTaskManager getDeliveryTaskManager() {
        // The delegate comes from a SingleCheckProvider-wrapped provider, while the
        // DeliveryTaskManager and its config are created anew on each call.
        TaskManagerDelegate currentVehicleManager = (TaskManagerDelegate) deliveryTaskManagerProvider.get();
        ExecutorService executorService = this.executorService;
        // The token is read straight from the driver context instead of through tokenProvider;
        // both derive it from the same context.
        String tripToken = TokenFactory.provide(driverContext);
        DataSourceConfig dataSourceConfig = createDataSourceConfig();
        return new DeliveryTaskManager(currentVehicleManager, executorService,
                tripToken, dataSourceConfig);
    }

    @Override
    public final DeliveryVehicleManager getDeliveryVehicleManager() {
        VehicleManagerDelegate currentVehicleManager = (VehicleManagerDelegate) vehicleManagerProvider.get();
        ExecutorService executorService = this.executorService;
        // Unlike the task manager, this one gets no token argument; the vehicle manager delegate
        // receives the token through tokenProvider in the graph.
        DataSourceConfig dataSourceConfig = createDataSourceConfig();
        return new DeliveryVehicleManager(currentVehicleManager, executorService,
                dataSourceConfig);
    }

    /**
     * Builds a new DataSourceConfig on every call from the app info, a listening executor, the
     * SessionContext, the trip token, the application id and the API key. getCoreContext uses it
     * too, so each caller gets its own instance.
     */
    final DataSourceConfig createDataSourceConfig() {
        DriverContext driverContext = this.driverContext;
        // SessionFactory.provide runs twice in this method, once for the app info and once for the
        // application id, both times from the same driver context.
        AppInfo appInfo = new AppInfo(SessionFactory.provide(driverContext));
        AppInfoSource appInfoSource = new AppInfoSource(appInfo);
        BaseProvider backgroundExecutor = contextProvider;
        ListeningExecutorService listeningExecutorService = ListeningExecutors.executor();
        // Despite the local name, this value is taken from contextProvider, the same provider that
        // driverCoreProvider and retryPolicyProvider are built on.
        SessionContext clock = (SessionContext) backgroundExecutor.get();
        String tripToken = TokenFactory.provide(driverContext);
        String applicationId = ApplicationIdFactory.provide(SessionFactory.provide(driverContext));
        String apiKey = ApiKeyFactory.provide(driverContext);
        return new DataSourceConfig(appInfoSource, listeningExecutorService, clock, "6.99.0", tripToken, applicationId, apiKey);
    }

    @Override
    public final DeliveryVehicleReporter getDeliveryVehicleReporter() {
        // The reporter comes from DeliveryVehicleReporterFactory, whose get reads the task store,
        // vehicle manager delegate, trip state, executor, driver core and route tracker providers.
        return (DeliveryVehicleReporter) deliveryVehicleReporterProvider.get();
    }

    @Override
    public final TaskStore getTaskStore() {
        return (TaskStore) taskStoreProvider.get();
    }

    @Override
    public final TripEventLogger getCoreContext() {
        // DataSourceConfig serves as the TripEventLogger here, so this getter returns a fresh
        // config rather than a value from the provider graph.
        return createDataSourceConfig();
    }

    @Override
    public final RouteSource getRouteSource() {
        return (RouteSource) routeSourceProvider.get();
    }

    @Override
    @Nullable
    public final StatusLogger getStatusLogger() {
        // The result may be null per the interface; the logger factory is given timeProvider,
        // routeStatusProvider and projectIdProvider, and the project id itself can be null.
        return (StatusLogger) statusLoggerProvider.get();
    }

    // Wires up the whole provider graph once per component.
    DeliveryDriverComponentImpl(DriverContextModule module, DriverContext driverContext, String projectId, ExecutorService executorService, ConstructorMarker marker) {
        // The statements follow dependency order: each factory captures the provider fields
        // assigned before it, so a line moved above its inputs would capture an unassigned field;
        // module is used only by the store and route holder factories, and marker is not read.
        this.executorService = executorService;
        this.driverContext = driverContext;
        // The constructor arguments enter the graph as constant providers: the driver context
        // here, the executor service two lines down, and the possibly null project id later
        // through createNullable.
        driverContextProvider = Providers2.create(driverContext);
        this.clientProvider = ClientFactory.create(driverContextProvider);
        this.executorProvider = Providers2.create(executorService);
        this.tokenProvider = TokenFactory.create(driverContextProvider);
        storeProvider = StoreFactory.create(module, driverContextProvider);
        keyProvider = ApiKeyFactory.create(driverContextProvider);
        sessionProvider = SessionFactory.create(driverContextProvider);
        eventProvider = EventFactory.create(sessionProvider);
        coreLoggerProvider = CoreLoggerFactory.create(eventProvider);
        Provider2 provider = sessionProvider;
        // The local provider is simply sessionProvider; the later locals provider2 to provider9
        // likewise only rename existing fields before they are passed to factories.
        contextProvider = DoubleCheckProvider.wrap(SessionContextFactory.create(provider, ListeningExecutors.executorFactory()));
        clockProvider = ApplicationIdFactory.create(provider);
        Provider2 provider2 = coreLoggerProvider;
        // driverCoreProvider is the hub of the graph: the trip recorder, vehicle status, task
        // manager delegate, vehicle manager delegate, route selector, route tracker, trip session,
        // task store and reporter factories all take it.
        driverCoreProvider = DriverCoreProvider.create(provider2, ListeningExecutors.executorFactory(), contextProvider, ConfigFactory.create(), tokenProvider, clockProvider, keyProvider);
        // The local tripRecorder is stored in the field and is also passed directly to
        // TripManagerFactory further down.
        Provider2 tripRecorder = TripRecorderFactory.create(storeProvider, keyProvider, driverCoreProvider);
        tripRecorderProvider = tripRecorder;
        retryPolicyProvider = RetryPolicyFactory.create(contextProvider);
        // Calling builder(1, 0) and then addProvider once builds a set provider from
        // retryPolicyProvider alone; the same pattern repeats for the status reporter, trip event
        // and clock source sets.
        ProviderSetBuilder setBuilder = ProviderSetFactory.builder(1, 0);
        setBuilder.addProvider(retryPolicyProvider);
        retryPolicyListProvider = setBuilder.build();
        retryPolicyExecutorProvider = RetryPolicyExecutorFactory.create(retryPolicyListProvider);
        pollerProvider = PollerFactory.create(retryPolicyExecutorProvider);
        // This provider wraps null and is passed to TripManagerFactory as its sixth argument.
        nullProvider = Providers2.createNullable(null);
        tripStateSourceProvider = DoubleCheckProvider.wrap(TripStateSourceFactory.create());
        statusSourceProvider = DoubleCheckProvider.wrap(StatusSourceFactory.create());
        locationSourceProvider = DoubleCheckProvider.wrap(LocationSourceFactory.create());
        vehicleStatusProvider = DoubleCheckProvider.wrap(VehicleStatusFactory.create(provider, tripStateSourceProvider, statusSourceProvider, locationSourceProvider, driverCoreProvider));
        vehicleStatusListProvider = DoubleCheckProvider.wrap(VehicleStatusListFactory.create(tripStateSourceProvider, vehicleStatusProvider));
        // emptyOptionalProvider and the Guava absent provider are static fields of
        // DeliveryDriverModule, so every component shares those instances.
        emptyOptionalProvider = DeliveryDriverModule.emptyOptionalProvider;
        routeFilterProvider = RouteFilterFactory.create(vehicleStatusListProvider, emptyOptionalProvider);
        timeProvider = TimeFactory.create(driverContextProvider);
        Provider2 provider3 = provider;
        locationProvider = DoubleCheckProvider.wrap(LocationFactory.create());
        StatusReporterFactory statusReporterFactory = StatusReporterFactory.create(timeProvider);
        Provider2 provider4 = pollerProvider;
        statusReporterProvider = DoubleCheckProvider.wrap(statusReporterFactory);
        Provider2 provider5 = clientProvider;
        Provider2 provider6 = executorProvider;
        ProviderSetBuilder setBuilder2 = ProviderSetFactory.builder(1, 0);
        setBuilder2.addProvider(statusReporterProvider);
        clockSetProvider = setBuilder2.build();
        tripEventProvider = DoubleCheckProvider.wrap(TripEventFactory.create());
        Provider2 provider7 = routeFilterProvider;
        ProviderSetBuilder setBuilder3 = ProviderSetFactory.builder(1, 0);
        setBuilder3.addProvider(tripEventProvider);
        tripEventSetProvider = setBuilder3.build();
        tripEventLoggerProvider = DoubleCheckProvider.wrap(TripEventLoggerFactory.create(clockSetProvider, tripEventSetProvider, ProviderSetFactory.empty()));
        clockSourceProvider = DoubleCheckProvider.wrap(ClockSourceFactory.create());
        ProviderSetBuilder setBuilder4 = ProviderSetFactory.builder(1, 0);
        setBuilder4.addProvider(clockSourceProvider);
        clockSourceSetProvider = setBuilder4.build();
        absentGuavaOptionalProvider = DeliveryDriverModule.absentGuavaOptionalProvider;
        // Both fields refer to the same static provider, which RouteStatusFactory receives in two
        // separate argument slots.
        absentGuavaOptionalProviderTwo = DeliveryDriverModule.absentGuavaOptionalProvider;
        routeStatusProvider = DoubleCheckProvider.wrap(RouteStatusFactory.create(locationProvider, tripEventLoggerProvider, clockSourceSetProvider, absentGuavaOptionalProvider, absentGuavaOptionalProviderTwo));
        // The project id may be null because ComponentBuilderImpl does not require it, hence
        // createNullable rather than create.
        projectIdProvider = Providers2.createNullable(projectId);
        statusLoggerProvider = DoubleCheckProvider.wrap(StatusLoggerFactory.create(timeProvider, routeStatusProvider, projectIdProvider));
        statusStoreProvider = StatusStoreFactory.create(StatusStoreConfigFactory.create(), statusLoggerProvider);
        schedulerProvider = DoubleCheckProvider.wrap(SchedulerFactory.create());
        Provider2 provider8 = tokenProvider;
        // The arguments resolve, in order, to the client, executor, token, trip recorder, poller,
        // null, route filter, status store, scheduler and session providers.
        tripManagerProvider = DoubleCheckProvider.wrap(TripManagerFactory.create(provider5, provider6, provider8, tripRecorder, provider4, nullProvider, provider7, statusStoreProvider, schedulerProvider, provider3));
        // routeSourceProvider feeds both the task manager and vehicle manager delegates, and
        // getRouteSource returns its value; these three providers use SingleCheckProvider instead
        // of DoubleCheckProvider.
        routeSourceProvider = SingleCheckProvider.wrap(RouteSourceFactory.create(tripManagerProvider));
        deliveryTaskManagerProvider = SingleCheckProvider.wrap(TaskManagerDelegateFactory.create(routeSourceProvider, provider8, driverCoreProvider));
        routeHolderProvider = RouteHolderFactory.create(module, driverContextProvider);
        routeCacheProvider = RouteCacheFactory.create(routeHolderProvider);
        // The vehicle manager delegate also reads the API key and the route cache, which is built
        // on routeHolderProvider from the module and the driver context.
        vehicleManagerProvider = SingleCheckProvider.wrap(VehicleManagerDelegateFactory.create(routeSourceProvider, provider8, this.keyProvider, routeCacheProvider, driverCoreProvider));
        routeFactoryProvider = RouteConfigFactory.create(driverContextProvider);
        // provider3 is sessionProvider, so route planning and trip sessions use the same session
        // provider as vehicle status and the trip manager.
        routeProvider = DoubleCheckProvider.wrap(RoutePlannerFactory.create(provider3, routeFactoryProvider));
        routeSelectorProvider = DoubleCheckProvider.wrap(RouteSelectorFactory.create(routeProvider, driverCoreProvider));
        routeSourceCacheProvider = DoubleCheckProvider.wrap(RouteTrackerFactory.create(routeSelectorProvider, provider3, routeHolderProvider, driverCoreProvider, routeFactoryProvider));
        tripSessionProvider = DoubleCheckProvider.wrap(TripSessionFactory.create(provider3, driverCoreProvider, this.keyProvider));
        Provider2 provider9 = driverContextProvider;
        // provider9 is driverContextProvider; the task store combines the vehicle manager, driver
        // core, route tracker, route config and trip session providers.
        taskStoreProvider = DoubleCheckProvider.wrap(TaskStoreFactory.create(provider9, vehicleManagerProvider, driverCoreProvider, routeSourceCacheProvider, routeFactoryProvider, tripSessionProvider));
        tripStateProvider = TripStateFactory.create(provider9);
        // The reporter factory casts tripStateProvider to TripStateFactory and its fifth argument
        // to DriverCoreProvider, so those two slots must keep receiving exactly those types.
        deliveryVehicleReporterProvider = DoubleCheckProvider.wrap(DeliveryVehicleReporterFactory.create(taskStoreProvider, vehicleManagerProvider, tripStateProvider, provider6, driverCoreProvider, routeSourceCacheProvider));
    }
}
