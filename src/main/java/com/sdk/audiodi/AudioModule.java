/*
 * Declares a Dagger module that supplies the audio objects: an AudioOutput wrapping the platform
 * AudioManager, an AudioEnvironment built from the Application, and one EmvToneEmitter built on
 * whatever AudioOutput the graph supplies. Because the emitter takes the output as a parameter,
 * the graph resolves the output binding first. The output and environment are @Reusable, so
 * instances may be shared but need not be, while the emitter is @Singleton.
 */
package com.sdk.audiodi;

import android.app.Application;
import android.media.AudioManager;

import com.sdk.audio.ApplicationAudioEnvironment;
import com.sdk.audio.AudioEnvironment;
import com.sdk.audio.AudioManagerOutput;
import com.sdk.audio.AudioOutput;
import com.sdk.audio.EmvToneEmitter;
import com.stripe.hardware.audio.EmvAudioToneEmitter;
import com.stripe.logging.terminal.log.LoggerFactory;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

import javax.inject.Singleton;

import kotlin.jvm.internal.Reflection;

import org.jetbrains.annotations.NotNull;

@Module
public final class AudioModule {
   @Provides
   @Reusable
   @NotNull
   public final AudioOutput provideAudioOutput(@NotNull AudioManager audioManager) {
      return new AudioManagerOutput(audioManager);
   }

   @Provides
   @Reusable
   @NotNull
   public final AudioEnvironment provideAudioEnvironment(@NotNull Application application) {
      return new ApplicationAudioEnvironment(application);
   }

   @Provides
   @Singleton
   @NotNull
   public final EmvAudioToneEmitter provideToneEmitter(@NotNull AudioOutput audioOutput, @NotNull LoggerFactory loggerFactory) {
      // The logger is requested for the concrete EmvToneEmitter class rather than the
      // EmvAudioToneEmitter return type, passed as a Kotlin class reference.
      return new EmvToneEmitter(audioOutput, loggerFactory.create(Reflection.getOrCreateKotlinClass(EmvToneEmitter.class)));
   }
}
