/*
 * Enumerates three navigation app options, with no custom serialization attached.
 */
package midanix.ridemeter.models

enum class NavigationApp {
    METER,
    GOOGLE_MAPS,
    WAZE
}
