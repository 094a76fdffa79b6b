/*
 * Holds an in-memory flag, reset on process restart, for background-location prompts.
 */
package midanix.ridemeter.permissions

object PermissionConstants {
    var hasRequestedBackgroundLocation = false
}
