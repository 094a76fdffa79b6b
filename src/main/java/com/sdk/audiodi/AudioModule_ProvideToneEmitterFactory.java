/*
 * Wraps AudioModule.provideToneEmitter as a Dagger Factory. get() resolves an AudioOutput and a
 * LoggerFactory from their providers and passes them to the static provideToneEmitter, which calls
 * the module method and rejects a null result. create() builds the factory from the module and
 * both providers.
 */
package com.sdk.audiodi;

import com.sdk.audio.AudioOutput;
import com.stripe.hardware.audio.EmvAudioToneEmitter;
import com.stripe.logging.terminal.log.LoggerFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * This annotation is only metadata: get() below constructs a new emitter on every call, so
 * single-instance behaviour depends on the component caching the result.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AudioModule_ProvideToneEmitterFactory implements Factory {
   private final AudioModule module;
   private final Provider<AudioOutput> audioOutputProvider;
   private final Provider<LoggerFactory> loggerFactoryProvider;

   public AudioModule_ProvideToneEmitterFactory(AudioModule module, Provider<AudioOutput> audioOutputProvider, Provider<LoggerFactory> loggerFactoryProvider) {
      this.module = module;
      this.audioOutputProvider = audioOutputProvider;
      this.loggerFactoryProvider = loggerFactoryProvider;
   }

   public EmvAudioToneEmitter provideToneEmitter() {
      // Both dependencies are resolved at call time, the audio output first and then the logger
      // factory.
      return provideToneEmitter(this.module, this.audioOutputProvider.get(), this.loggerFactoryProvider.get());
   }

   public static AudioModule_ProvideToneEmitterFactory create(AudioModule module, Provider<AudioOutput> audioOutputProvider, Provider<LoggerFactory> loggerFactoryProvider) {
      return new AudioModule_ProvideToneEmitterFactory(module, audioOutputProvider, loggerFactoryProvider);
   }

   public static EmvAudioToneEmitter provideToneEmitter(AudioModule module, AudioOutput audioOutput, LoggerFactory loggerFactory) {
      // Throws if the module returned null, because the binding is declared non-null.
      return Preconditions.checkNotNullFromProvides(module.provideToneEmitter(audioOutput, loggerFactory));
   }

   @Override
   public Object get() {
      return this.provideToneEmitter();
   }
}
