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
        // The first PlayMessage creates the engine, and that message, with any that arrive while
        // it starts, is spoken only after init reports SUCCESS.
        if (service.textToSpeech == null) {
          service.textToSpeech = TextToSpeech(service.application) { status ->
            when (status) {
              TextToSpeech.SUCCESS -> synchronized(service.pendingMessages) {
                service.initializeTextToSpeech()
                service.isTextToSpeechReady = true
                service.speak(value)
                service.pendingMessages.forEach { service.speak(it) }
                service.pendingMessages.clear()
              }
              // On ERROR or STOPPED this message is not spoken; the engine is shut down after
              // reporting, and the messages kept while it started wait for the next engine.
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
        } else synchronized(service.pendingMessages) {
          // A ready engine speaks the message directly; one still starting keeps it for SUCCESS.
          if (service.isTextToSpeechReady) {
            Log.d("FleetService", "Speaking message: ${value.message.message}")

            service.speak(value)
          } else {
            service.pendingMessages.add(value)
          }
        }
      }
      // Needs no action from the service.
      SupabaseRealtimeRepository.ViewEffects.ShowLoginScreen -> {
      }
    }
  }
}
