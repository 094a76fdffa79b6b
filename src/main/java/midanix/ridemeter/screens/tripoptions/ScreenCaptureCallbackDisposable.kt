/*
 * Unregisters the held screen capture callback from the activity when the effect is disposed.
 */
package midanix.ridemeter.screens.tripoptions

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class ScreenCaptureCallbackDisposable(
    private val activity: Activity?,
    private val screenCaptureCallback: Activity.ScreenCaptureCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity this does nothing.
        activity?.unregisterScreenCaptureCallback(screenCaptureCallback)
    }
}
