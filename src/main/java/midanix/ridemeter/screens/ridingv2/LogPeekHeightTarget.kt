/*
 * Writes a debug-level log line under the RidingScreenV2 tag that reports a new peek height target
 * in Dp.
 */
package midanix.ridemeter.screens.ridingv2

import android.util.Log
import androidx.compose.ui.unit.Dp

private fun logPeekHeightTarget(peekHeightTarget: Dp) {
    Log.d("RidingScreenV2", "Peek height target changed to: $peekHeightTarget")
}
