/*
 * Builds DefaultConnectAnalyticsService objects by combining an Application supplied per call with
 * a Logger drawn from a stored provider. The two create overloads accept either a javax.inject or
 * a Dagger provider, and they wrap the javax.inject one with Providers.asDaggerProvider. get then
 * hands the application and a freshly fetched logger to newInstance, which calls the constructor.
 */
package com.stripe.android.connect.analytics;

import android.app.Application;

import com.stripe.android.core.Logger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DefaultConnectAnalyticsService_Factory {
  private final Provider<Logger> loggerProvider;

  public DefaultConnectAnalyticsService_Factory(Provider<Logger> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  public DefaultConnectAnalyticsService get(Application application) {
    // The logger is fetched again on every call, so whether services share one Logger depends on
    // the provider passed in.
    return newInstance(application, loggerProvider.get());
  }

  public static DefaultConnectAnalyticsService_Factory create(
      javax.inject.Provider<Logger> loggerProvider) {
    return new DefaultConnectAnalyticsService_Factory(Providers.asDaggerProvider(loggerProvider));
  }

  public static DefaultConnectAnalyticsService_Factory create(Provider<Logger> loggerProvider) {
    return new DefaultConnectAnalyticsService_Factory(loggerProvider);
  }

  public static DefaultConnectAnalyticsService newInstance(Application application, Logger logger) {
    return new DefaultConnectAnalyticsService(application, logger);
  }
}
