/*
 * Wraps AudioModule.provideAudioOutput as a Dagger Factory. get() pulls an AudioManager from its
 * provider and passes it to the static provideAudioOutput, which calls the module method and
 * checks the result. create() is the static way to build the factory. The scope metadata records
 * @Reusable, but get() itself builds a new AudioOutput on every call.
 */
package com.sdk.audiodi;

import android.media.AudioManager;

import com.sdk.audio.AudioOutput;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("dagger.Reusable")
@QualifierMetadata
@DaggerGenerated
public final class AudioModule_ProvideAudioOutputFactory implements Factory {
   private final AudioModule module;
   private final Provider<AudioManager> audioManagerProvider;

   public AudioModule_ProvideAudioOutputFactory(AudioModule module, Provider<AudioManager> audioManagerProvider) {
      this.module = module;
      this.audioManagerProvider = audioManagerProvider;
   }

   public AudioOutput provideAudioOutput() {
      // The AudioManager is fetched at each call, not at construction, so whether it is shared
      // depends on the provider's own scope.
      return provideAudioOutput(this.module, this.audioManagerProvider.get());
   }

   public static AudioModule_ProvideAudioOutputFactory create(AudioModule module, Provider<AudioManager> audioManagerProvider) {
      return new AudioModule_ProvideAudioOutputFactory(module, audioManagerProvider);
   }

   public static AudioOutput provideAudioOutput(AudioModule module, AudioManager audioManager) {
      // checkNotNullFromProvides throws if the module method returned null, because the binding is
      // declared non-null.
      return Preconditions.checkNotNullFromProvides(module.provideAudioOutput(audioManager));
   }

   @Override
   public Object get() {
      return this.provideAudioOutput();
   }
}
