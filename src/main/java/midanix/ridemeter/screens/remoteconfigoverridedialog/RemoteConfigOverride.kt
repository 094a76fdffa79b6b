/*
 * Describes one remote config entry with its current, optional override and effective values.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog

data class RemoteConfigOverride(
  val key: String,
  val displayName: String,
  val currentValue: String,
  val overrideValue: String?,
  val valueType: RemoteConfigValueType,
  val effectiveValue: String,
  val isOverridden: Boolean,
)
