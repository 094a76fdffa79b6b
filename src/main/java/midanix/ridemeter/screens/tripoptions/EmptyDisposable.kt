/*
 * A disposable effect result whose dispose() does nothing, for effects needing no cleanup.
 */
package midanix.ridemeter.screens.tripoptions

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() { }
}
