/*
 * Supplies a Dispatcher for ProxySpanPb records by calling
 * ClientLoggerDispatchersModule.provideProxySpanPbDispatcher. The IO coroutine dispatcher, the
 * network-availability provider and the monitor log system are pulled from their providers as soon
 * as get() runs. The KmpClientLoggerApi arrives as a Lazy, so creating it waits until the module's
 * code first needs it. Any null the module returns is rejected with an exception.
 */
package com.stripe.batchdispatcher.dagger;

import com.stripe.batchdispatcher.Dispatcher;
import com.stripe.crpcclient.api.KmpClientLoggerApi;
import com.stripe.monitorlogsystem.MonitorLogSystem;
import com.stripe.network.IsNetworkAvailableProvider;
import com.stripe.proto.terminal.clientlogger.pub.api.ProxySpanPb;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({"com.stripe.jvmcore.dagger.SqlDelight", "com.stripe.jvmcore.dagger.IO"})
@DaggerGenerated
public final class ClientLoggerDispatchersModule_ProvideProxySpanPbDispatcherFactory implements Factory<Dispatcher<ProxySpanPb>> {
  // The module instance holding provideProxySpanPbDispatcher. It comes from the caller; this
  // factory never constructs one.
  private final ClientLoggerDispatchersModule module;

  private final Provider<KmpClientLoggerApi> apiProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private final Provider<IsNetworkAvailableProvider> isNetworkAvailableProvider;

  private final Provider<MonitorLogSystem> monitorLogSystemProvider;

  public ClientLoggerDispatchersModule_ProvideProxySpanPbDispatcherFactory(
      ClientLoggerDispatchersModule module, Provider<KmpClientLoggerApi> apiProvider,
      Provider<CoroutineDispatcher> ioProvider,
      Provider<IsNetworkAvailableProvider> isNetworkAvailableProvider,
      Provider<MonitorLogSystem> monitorLogSystemProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.ioProvider = ioProvider;
    this.isNetworkAvailableProvider = isNetworkAvailableProvider;
    this.monitorLogSystemProvider = monitorLogSystemProvider;
  }

  @Override
  public Dispatcher<ProxySpanPb> get() {
    // Each get() produces a new Lazy around apiProvider and calls the module again. Within one
    // Lazy, DoubleCheck ensures the api is fetched at most once.
    return provideProxySpanPbDispatcher(module, DoubleCheck.lazy(apiProvider), ioProvider.get(), isNetworkAvailableProvider.get(), monitorLogSystemProvider.get());
  }

  public static ClientLoggerDispatchersModule_ProvideProxySpanPbDispatcherFactory create(
      ClientLoggerDispatchersModule module, Provider<KmpClientLoggerApi> apiProvider,
      Provider<CoroutineDispatcher> ioProvider,
      Provider<IsNetworkAvailableProvider> isNetworkAvailableProvider,
      Provider<MonitorLogSystem> monitorLogSystemProvider) {
    // Passes the arguments straight to the constructor, so nothing is resolved at creation time.
    return new ClientLoggerDispatchersModule_ProvideProxySpanPbDispatcherFactory(module, apiProvider, ioProvider, isNetworkAvailableProvider, monitorLogSystemProvider);
  }

  public static Dispatcher<ProxySpanPb> provideProxySpanPbDispatcher(
      ClientLoggerDispatchersModule instance, Lazy<KmpClientLoggerApi> api,
      CoroutineDispatcher ioDispatcher, IsNetworkAvailableProvider isNetworkAvailableProvider,
      MonitorLogSystem monitorLogSystem) {
    // checkNotNullFromProvides throws a NullPointerException when the module yields null, so a
    // caller of get() only ever receives a non-null Dispatcher.
    return Preconditions.checkNotNullFromProvides(instance.provideProxySpanPbDispatcher(api, ioDispatcher, isNetworkAvailableProvider, monitorLogSystem));
  }
}
