/*
 * Logs utterance start, completion and errors under the FleetService tag, and takes no other
 * action on text-to-speech progress.
 */
package midanix.ridemeter

import android.speech.tts.UtteranceProgressListener
import android.util.Log

internal class FleetServiceTextToSpeechListener : UtteranceProgressListener() {
  override fun onStart(utteranceId: String?) {
    Log.d("FleetService", "Utterance start: $utteranceId")
  }

  override fun onDone(utteranceId: String?) {
    Log.d("FleetService", "Utterance done: $utteranceId")
  }

  @Deprecated("Deprecated in Java")
  override fun onError(utteranceId: String?) {
    Log.d("FleetService", "Utterance error: $utteranceId")
  }

  override fun onError(
    utteranceId: String?,
    errorCode: Int,
  ) {
    // The base version of this overload calls the one-argument onError, so an error with a code is
    // logged twice.
    super.onError(utteranceId, errorCode)
    Log.d("FleetService", "Utterance error: $utteranceId, errorCode: $errorCode")
  }
}
