/*
 * Adapts DefaultConnectAnalyticsService_Factory to the DefaultConnectAnalyticsService.Factory
 * interface, so that create(Application) forwards to the delegate's get. The two static methods
 * each wrap a new adapter in InstanceFactory. The resulting provider returns that same adapter on
 * every get, typed as a javax.inject provider in one case and as a Dagger provider in the other.
 */
package com.stripe.android.connect.analytics;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DefaultConnectAnalyticsService_Factory_Impl implements DefaultConnectAnalyticsService.Factory {
  private final DefaultConnectAnalyticsService_Factory delegateFactory;

  DefaultConnectAnalyticsService_Factory_Impl(
      DefaultConnectAnalyticsService_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DefaultConnectAnalyticsService create(Application application) {
    return delegateFactory.get(application);
  }

  public static javax.inject.Provider<DefaultConnectAnalyticsService.Factory> create(
      DefaultConnectAnalyticsService_Factory delegateFactory) {
    return InstanceFactory.create(new DefaultConnectAnalyticsService_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<DefaultConnectAnalyticsService.Factory> createFactoryProvider(
      DefaultConnectAnalyticsService_Factory delegateFactory) {
    return InstanceFactory.create(new DefaultConnectAnalyticsService_Factory_Impl(delegateFactory));
  }
}
