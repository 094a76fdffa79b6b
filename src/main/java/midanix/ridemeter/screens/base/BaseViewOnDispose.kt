package midanix.ridemeter.screens.base

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect whose disposal needs no work of its own.
 */
class BaseViewOnDispose : DisposableEffectResult {
    override fun dispose() {
        // Note: ViewModel cleanup is handled via onScreenPaused in the pause-or-dispose effect
    }
}
