/*
 * Selects which typed repository getter reads and formats each config key.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog

enum class RemoteConfigValueType {
    BOOLEAN,
    STRING,
    LONG,
    DOUBLE
}
