package midanix.ridemeter

import android.speech.tts.TextToSpeech
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class FleetServiceMessageCollector<T : SupabaseRealtimeRepository.ViewEffects>(
  private val service: FleetService,
) : FlowCollector<SupabaseRealtimeRepository.ViewEffects> {
  override suspend fun emit(value: SupabaseRealtimeRepository.ViewEffects) {
    Log.d("FleetService", "Received view effect: $value")
    when (value) {
      is SupabaseRealtimeRepository.ViewEffects.PlayMessage -> {
        // The first PlayMessage creates the engine, and that message is spoken only after init
        // reports SUCCESS.
        if (service.textToSpeech == null) {
          service.textToSpeech = TextToSpeech(service.application) { status ->
            when (status) {
              TextToSpeech.SUCCESS -> {
                service.initializeTextToSpeech()
                service.speak(value)
              }
              // On ERROR or STOPPED the pending message is not spoken; the engine is shut down
              // after reporting.
              TextToSpeech.ERROR -> {
                SentryCrashReporter.report(IllegalStateException("Text to speech initialization failed"))

                service.shutDownTextToSpeech()
              }
              TextToSpeech.STOPPED -> {
                SentryCrashReporter.report(IllegalStateException("Text to speech stopped"))

                service.shutDownTextToSpeech()
              }
            }
          }
        } else {
          // An engine already exists, so the message is spoken directly.
          Log.d("FleetService", "Speaking message: ${value.message.message}")

          service.speak(value)
        }
      }
      // Needs no action from the service.
      SupabaseRealtimeRepository.ViewEffects.ShowLoginScreen -> {
      }
    }
  }
}
