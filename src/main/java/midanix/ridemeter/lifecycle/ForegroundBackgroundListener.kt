package midanix.ridemeter.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A LifecycleObserver that determines whether the app is in foreground or background.
 *
 * The app is considered in foreground after the process lifecycle receives ON_START,
 * and in background after it receives ON_STOP.
 */
object ForegroundBackgroundListener : LifecycleEventObserver {

    /**
     * Starts false, so reads before the first ON_START report background.
     */
    private val _isAppInForeground: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAppInForeground: StateFlow<Boolean> = _isAppInForeground.asStateFlow()

    fun init() {
        // Observers added late are brought up to the current state, so calling this after the app
        // has started still delivers ON_START.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> _isAppInForeground.value = true
            Lifecycle.Event.ON_STOP -> _isAppInForeground.value = false
            else -> {}
        }
    }
}
