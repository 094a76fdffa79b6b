/*
 * Pause-or-dispose lifecycle result that tells the view model its screen paused, whether it paused
 * or left composition.
 */
package midanix.ridemeter.screens.base

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class BaseViewOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: BaseViewModel<*>
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        viewModel.onScreenPaused()
    }
}
