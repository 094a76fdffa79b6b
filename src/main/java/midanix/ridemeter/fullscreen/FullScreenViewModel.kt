/*
 * Holds a nullable start destination in a state flow that starts empty and changes only through
 * setStartDestination.
 */
package midanix.ridemeter.fullscreen

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FullScreenViewModel : ViewModel() {
    /**
     * Null means no destination has been chosen yet.
     */
    private val _startDestination = MutableStateFlow<Any?>(null)
    val startDestination: StateFlow<Any?> = _startDestination

    fun setStartDestination(destination: Any) {
        _startDestination.value = destination
    }
}
