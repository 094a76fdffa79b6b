/*
 * Clears the keep-screen-on window flag when a Compose disposable effect is disposed.
 */
package midanix.ridemeter.riding

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val context: Context) : DisposableEffectResult {
    /**
     * The context must be an AppCompatActivity, or the cast throws.
     */
    override fun dispose() {
        (context as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
