/*
 * Pairs a permission string with its result type and state.
 */
package midanix.ridemeter.repository

class PermissionResult(
  val permission: String,
  val resultType: PermissionResultType,
  val state: PermissionResultState
)
