/*
 * Holds one process-wide connection state as a StateFlow that observers collect, starting at
 * CONNECTED. Callers push new states through setConnectionState, which drops RECONNECTING unless a
 * remote config flag allows it. Otherwise it stores the state and updates two dismissal flags.
 */
package midanix.ridemeter.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import midanix.ridemeter.repository.RemoteConfigRepository

class ConnectionStatusManager private constructor() {
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private var userDismissedSnackbar = false
    private var hasBeenConnectedSinceLastDismiss = false

    fun setConnectionState(state: ConnectionState) {
        val useReconnectingState = try {
            RemoteConfigRepository.instance.getBoolean("android_reconnecting_snackbar_enabled", false)
        } catch (e: Exception) {
            // Fall back to false if remote config can't be read
            false
        }
        // With the flag off, RECONNECTING is ignored entirely, so the flow keeps its prior value
        // and observers see only CONNECTED or DISCONNECTED.
        if (!useReconnectingState && state == ConnectionState.RECONNECTING) {
            return
        }
        val previousState = _connectionState.value
        _connectionState.value = state

        when (state) {
            ConnectionState.CONNECTED -> {
                hasBeenConnectedSinceLastDismiss = true
                // Only a recovery from RECONNECTING clears the dismissal flag here, since a
                // DISCONNECTED state already cleared it.
                if (previousState == ConnectionState.RECONNECTING) {
                    userDismissedSnackbar = false
                }
            }
            ConnectionState.DISCONNECTED -> {
                userDismissedSnackbar = false // Reset dismissal on full disconnect
                hasBeenConnectedSinceLastDismiss = false
            }
            ConnectionState.RECONNECTING -> {
                // Nothing to update while reconnecting
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: ConnectionStatusManager? = null

        val instance: ConnectionStatusManager
            get() {
                // The volatile read skips the lock once the instance exists, and the second check
                // inside synchronized leaves racing threads sharing one instance.
                return INSTANCE ?: synchronized(this) {
                    INSTANCE ?: ConnectionStatusManager().also { INSTANCE = it }
                }
            }
    }
}
