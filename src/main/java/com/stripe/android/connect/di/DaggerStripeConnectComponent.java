/*
 * Wires the Connect dependencies in two levels. factory returns a builder whose
 * build(enableLogging) creates a root component, and the root's initialize chains providers so
 * that one Logger is built from CoreCommonModule and the flag, while the analytics service factory
 * draws on that logger. The root also exposes a provider of child factories. Each child is built
 * from a publishable key, a client-secret fetcher, fonts and an appearance, and it creates its
 * coordinator once while reusing the root's logger provider.
 */
package com.stripe.android.connect.di;

import com.stripe.android.connect.FetchClientSecret;
import com.stripe.android.connect.analytics.ConnectAnalyticsServiceFactory;
import com.stripe.android.connect.analytics.DefaultConnectAnalyticsService;
import com.stripe.android.connect.analytics.DefaultConnectAnalyticsService_Factory;
import com.stripe.android.connect.analytics.DefaultConnectAnalyticsService_Factory_Impl;
import com.stripe.android.connect.appearance.Appearance;
import com.stripe.android.connect.appearance.fonts.CustomFontSource;
import com.stripe.android.connect.manager.EmbeddedComponentCoordinator;
import com.stripe.android.connect.manager.EmbeddedComponentCoordinator_Factory;
import com.stripe.android.connect.manager.EmbeddedComponentManagerComponent;
import com.stripe.android.core.Logger;
import com.stripe.android.core.injection.CoreCommonModule;
import com.stripe.android.core.injection.CoreCommonModule_ProvideLoggerFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.List;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerStripeConnectComponent {
  private DaggerStripeConnectComponent() {
  }

  public static StripeConnectComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements StripeConnectComponent.Factory {
    @Override
    public StripeConnectComponent build(final boolean enableLogging) {
      Preconditions.checkNotNull(enableLogging);
      // A fresh CoreCommonModule is created per root, so each root component gets its own memoized
      // logger.
      return new StripeConnectComponentImpl(new CoreCommonModule(), enableLogging);
    }
  }

  private static final class StripeConnectComponentImpl implements StripeConnectComponent {
    /**
     * Lets the anonymous provider in initialize hand this root to the child factories it creates.
     */
    private final StripeConnectComponentImpl stripeConnectComponentImpl = this;

    private Provider<Boolean> enableLoggingProvider;

    private Provider<Logger> provideLoggerProvider;

    private DefaultConnectAnalyticsService_Factory defaultConnectAnalyticsServiceProvider;

    private Provider<DefaultConnectAnalyticsService.Factory> factoryProvider;

    private Provider<EmbeddedComponentManagerComponent.Factory> embeddedComponentManagerComponentFactoryProvider;

    private StripeConnectComponentImpl(CoreCommonModule coreCommonModuleParam,
        Boolean enableLoggingParam) {

      initialize(coreCommonModuleParam, enableLoggingParam);

    }

    /**
     * The order of steps matters because each provider is read by the next line; moving a line
     * earlier would pass a still-null field.
     */
    private void initialize(CoreCommonModule coreCommonModuleParam, final Boolean enableLoggingParam0) {
      this.enableLoggingProvider = InstanceFactory.create(enableLoggingParam0);
      // DoubleCheck memoizes the result: the first get builds the Logger, and later gets from any
      // thread return that same object.
      this.provideLoggerProvider = DoubleCheck.provider(CoreCommonModule_ProvideLoggerFactory.create(coreCommonModuleParam, enableLoggingProvider));
      this.defaultConnectAnalyticsServiceProvider = DefaultConnectAnalyticsService_Factory.create(provideLoggerProvider);
      // The wrapped adapter is a single instance, so getAnalyticsServiceFactory returns the same
      // factory on each call, while each create on it builds a new service.
      this.factoryProvider = DefaultConnectAnalyticsService_Factory_Impl.createFactoryProvider(defaultConnectAnalyticsServiceProvider);
      // This provider does no caching: each get builds a new child factory that holds only a
      // reference to this root.
      this.embeddedComponentManagerComponentFactoryProvider = new Provider<EmbeddedComponentManagerComponent.Factory>() {
        @Override
        public EmbeddedComponentManagerComponent.Factory get() {
          return new EmbeddedComponentManagerComponentFactory(stripeConnectComponentImpl);
        }
      };
    }

    @Override
    public Logger getLogger() {
      return provideLoggerProvider.get();
    }

    @Override
    public ConnectAnalyticsServiceFactory getAnalyticsServiceFactory() {
      return factoryProvider.get();
    }

    @Override
    public javax.inject.Provider<EmbeddedComponentManagerComponent.Factory> getCoordinatorComponentProvider(
        ) {
      // The provider itself is returned rather than a factory, so the caller decides when and how
      // often child factories are made.
      return embeddedComponentManagerComponentFactoryProvider;
    }
  }

  private static final class EmbeddedComponentManagerComponentFactory implements EmbeddedComponentManagerComponent.Factory {
    private final StripeConnectComponentImpl stripeConnectComponentImpl;

    private EmbeddedComponentManagerComponentFactory(
        StripeConnectComponentImpl stripeConnectComponentImplParam) {
      this.stripeConnectComponentImpl = stripeConnectComponentImplParam;
    }

    @Override
    public EmbeddedComponentManagerComponent build(final String publishableKey,
        final FetchClientSecret fetchClientSecret, final List<CustomFontSource> customFonts,
        final Appearance appearance) {
      // A null in any of the four arguments fails here, before any child component is constructed.
      Preconditions.checkNotNull(publishableKey);
      Preconditions.checkNotNull(fetchClientSecret);
      Preconditions.checkNotNull(customFonts);
      Preconditions.checkNotNull(appearance);
      return new EmbeddedComponentManagerComponentImpl(stripeConnectComponentImpl, publishableKey, fetchClientSecret, customFonts, appearance);
    }
  }

  // Holds the per-manager inputs as providers and reads the root's logger provider directly, so
  // all children of one root share one Logger.
  private static final class EmbeddedComponentManagerComponentImpl implements EmbeddedComponentManagerComponent {
    private final EmbeddedComponentManagerComponentImpl embeddedComponentManagerComponentImpl = this;

    private final StripeConnectComponentImpl stripeConnectComponentImpl;

    private Provider<String> publishableKeyProvider;

    private Provider<FetchClientSecret> fetchClientSecretProvider;

    private Provider<Appearance> appearanceProvider;

    private Provider<List<CustomFontSource>> customFontsProvider;

    private Provider<EmbeddedComponentCoordinator> embeddedComponentCoordinatorProvider;

    private EmbeddedComponentManagerComponentImpl(
        StripeConnectComponentImpl stripeConnectComponentImplParam, String publishableKeyParam,
        FetchClientSecret fetchClientSecretParam, List<CustomFontSource> customFontsParam,
        Appearance appearanceParam) {
      this.stripeConnectComponentImpl = stripeConnectComponentImplParam;

      initialize(publishableKeyParam, fetchClientSecretParam, customFontsParam, appearanceParam);

    }

    private void initialize(final String publishableKeyParam,
        final FetchClientSecret fetchClientSecretParam, final List<CustomFontSource> customFontsParam,
        final Appearance appearanceParam) {
      this.publishableKeyProvider = InstanceFactory.create(publishableKeyParam);
      this.fetchClientSecretProvider = InstanceFactory.create(fetchClientSecretParam);
      this.appearanceProvider = InstanceFactory.create(appearanceParam);
      this.customFontsProvider = InstanceFactory.create(customFontsParam);
      // The coordinator is built lazily on the first getCoordinator and then reused for this child
      // only, so two children built from the same root each get their own coordinator.
      this.embeddedComponentCoordinatorProvider = DoubleCheck.provider(EmbeddedComponentCoordinator_Factory.create(publishableKeyProvider, fetchClientSecretProvider, stripeConnectComponentImpl.provideLoggerProvider, appearanceProvider, customFontsProvider));
    }

    @Override
    public EmbeddedComponentCoordinator getCoordinator() {
      return embeddedComponentCoordinatorProvider.get();
    }
  }
}
