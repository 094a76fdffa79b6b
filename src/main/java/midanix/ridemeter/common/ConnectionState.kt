/*
 * The three link states that ConnectionStatusManager publishes to observers.
 */
package midanix.ridemeter.common

enum class ConnectionState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
