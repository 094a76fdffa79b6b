/*
 * Supplies the reader activation info provider through one shared factory object. get and the
 * static provideActivationInfoProvider both ask the module's INSTANCE for the provider and reject
 * a null result through Preconditions.checkNotNullFromProvides. create always returns the single
 * factory held by InstanceHolder.
 */
package com.stripe.activate.dagger;

import com.stripe.activate.ReaderActivationInfoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@QualifierMetadata
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NotEmbeddedActivationInfoProviderModule_ProvideActivationInfoProviderFactory implements Factory<ReaderActivationInfoProvider> {
  // Each call goes back to the module, and this class keeps no copy of the returned provider.
  @Override
  public ReaderActivationInfoProvider get() {
    return provideActivationInfoProvider();
  }

  public static NotEmbeddedActivationInfoProviderModule_ProvideActivationInfoProviderFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static ReaderActivationInfoProvider provideActivationInfoProvider() {
    return Preconditions.checkNotNullFromProvides(NotEmbeddedActivationInfoProviderModule.INSTANCE.provideActivationInfoProvider());
  }

  // The JVM initializes this holder class, and with it INSTANCE, only on first access, which is
  // the first create call, and it does so in a thread-safe way.
  private static final class InstanceHolder {
    private static final NotEmbeddedActivationInfoProviderModule_ProvideActivationInfoProviderFactory INSTANCE = new NotEmbeddedActivationInfoProviderModule_ProvideActivationInfoProviderFactory();
  }
}
