package midanix.ridemeter.screens.tripoptions

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Clears the secure window flag when the effect leaves the composition.
private class ClearSecureFlagDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    /**
     * A null activity or window skips clearing, leaving FLAG_SECURE as it was.
     */
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
