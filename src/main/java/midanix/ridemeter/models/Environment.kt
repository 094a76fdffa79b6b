/*
 * Enumerates named environments, each carrying a label for display.
 */
package midanix.ridemeter.models

enum class Environment(val displayName: String) {
    PRODUCTION("Production"),
    STAGING("Staging"),
    LOCALHOST("Localhost")
}
