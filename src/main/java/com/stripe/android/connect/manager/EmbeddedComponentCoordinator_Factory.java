/*
 * Builds EmbeddedComponentCoordinator objects for dependency injection from five providers: a
 * publishable key, a client-secret fetcher, a logger, an appearance and a list of custom font
 * sources. Callers first get the factory through one of the two create overloads, then call get().
 * get() resolves every provider and passes the values to newInstance, which runs the constructor.
 * The factory keeps no coordinator of its own, so each get() call constructs a new one.
 */
package com.stripe.android.connect.manager;

import com.stripe.android.connect.FetchClientSecret;
import com.stripe.android.connect.appearance.Appearance;
import com.stripe.android.connect.appearance.fonts.CustomFontSource;
import com.stripe.android.core.Logger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.List;

@ScopeMetadata("com.stripe.android.connect.manager.EmbeddedComponentManagerScope")
@QualifierMetadata("com.stripe.android.connect.manager.PublishableKey")
@DaggerGenerated
public final class EmbeddedComponentCoordinator_Factory implements Factory<EmbeddedComponentCoordinator> {
  private final Provider<String> publishableKeyProvider;

  private final Provider<FetchClientSecret> fetchClientSecretProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<Appearance> appearanceProvider;

  private final Provider<List<CustomFontSource>> customFontsProvider;

  public EmbeddedComponentCoordinator_Factory(Provider<String> publishableKeyProvider,
      Provider<FetchClientSecret> fetchClientSecretProvider, Provider<Logger> loggerProvider,
      Provider<Appearance> appearanceProvider,
      Provider<List<CustomFontSource>> customFontsProvider) {
    // The constructor only stores the providers; no value is resolved until get() is called.
    this.publishableKeyProvider = publishableKeyProvider;
    this.fetchClientSecretProvider = fetchClientSecretProvider;
    this.loggerProvider = loggerProvider;
    this.appearanceProvider = appearanceProvider;
    this.customFontsProvider = customFontsProvider;
  }

  @Override
  public EmbeddedComponentCoordinator get() {
    // The providers are read in constructor-argument order, so any side effects in their get()
    // methods run in that order. The values reach newInstance unchanged.
    return newInstance(publishableKeyProvider.get(), fetchClientSecretProvider.get(), loggerProvider.get(), appearanceProvider.get(), customFontsProvider.get());
  }

  /**
   * This overload takes javax.inject providers and adapts each one with
   * Providers.asDaggerProvider, because the constructor accepts only dagger.internal.Provider.
   */
  public static EmbeddedComponentCoordinator_Factory create(
      javax.inject.Provider<String> publishableKeyProvider,
      javax.inject.Provider<FetchClientSecret> fetchClientSecretProvider,
      javax.inject.Provider<Logger> loggerProvider,
      javax.inject.Provider<Appearance> appearanceProvider,
      javax.inject.Provider<List<CustomFontSource>> customFontsProvider) {
    return new EmbeddedComponentCoordinator_Factory(Providers.asDaggerProvider(publishableKeyProvider), Providers.asDaggerProvider(fetchClientSecretProvider), Providers.asDaggerProvider(loggerProvider), Providers.asDaggerProvider(appearanceProvider), Providers.asDaggerProvider(customFontsProvider));
  }

  /**
   * This overload takes providers that are already dagger.internal.Provider instances and passes
   * them straight to the constructor with no adaptation.
   */
  public static EmbeddedComponentCoordinator_Factory create(
      Provider<String> publishableKeyProvider, Provider<FetchClientSecret> fetchClientSecretProvider,
      Provider<Logger> loggerProvider, Provider<Appearance> appearanceProvider,
      Provider<List<CustomFontSource>> customFontsProvider) {
    return new EmbeddedComponentCoordinator_Factory(publishableKeyProvider, fetchClientSecretProvider, loggerProvider, appearanceProvider, customFontsProvider);
  }

  /**
   * Plain constructor call with no null checks here. It can be used directly when all five values
   * are already in hand, without going through any providers.
   */
  public static EmbeddedComponentCoordinator newInstance(String publishableKey,
      FetchClientSecret fetchClientSecret, Logger logger, Appearance appearance,
      List<CustomFontSource> customFonts) {
    return new EmbeddedComponentCoordinator(publishableKey, fetchClientSecret, logger, appearance, customFonts);
  }
}
