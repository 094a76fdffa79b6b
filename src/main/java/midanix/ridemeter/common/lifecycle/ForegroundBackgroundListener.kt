/*
 * Tracks whether any part of the app process is started by observing the process-wide lifecycle
 * and copying its start and stop events into a read-only StateFlow.
 */
package midanix.ridemeter.common.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ForegroundBackgroundListener : LifecycleEventObserver {
    /**
     * Starts as false, so the flow reports background until init has registered the observer and
     * the first ON_START arrives.
     */
    private val _isAppInForeground = MutableStateFlow(false)
    val isAppInForeground: StateFlow<Boolean> = _isAppInForeground.asStateFlow()

    fun init() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> _isAppInForeground.value = true
            Lifecycle.Event.ON_STOP -> _isAppInForeground.value = false
            else -> Unit
        }
    }
}
