/*
 * Tears down the riding screen when its disposable effect is disposed. It unhooks the lifecycle
 * observer and drops the keep-screen-on window flag so the display can sleep again. It then
 * detaches the arrival listener from the held navigator, clears the navigator and navigation
 * fragment states, and asks the NavigationManager singleton to clear its navigator.
 */
package midanix.ridemeter.screens.ridingv2

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.SupportNavigationFragment

private class DisposeRidingScreenV2(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val waypointArrivalListener: Navigator.ArrivalListener,
    private val navigatorInstanceDelegate: MutableState<Navigator?>,
    private val supportNavigationFragmentDelegate: MutableState<SupportNavigationFragment?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        (context as AppCompatActivity).window.clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // The listener is removed before the next line nulls the navigator, because after that
        // there is no reference left to remove it from.
        navigatorInstanceDelegate.value?.removeArrivalListener(waypointArrivalListener)
        navigatorInstanceDelegate.value = null
        supportNavigationFragmentDelegate.value = null
        NavigationManager.getInstance().clearNavigator()
    }
}
