/*
 * Lists the effects PermissionRequestDialog handles; permission strings are Android permission
 * names or the battery optimization pseudo-permission, and OpenAppPermissionSettings carries no
 * data.
 */
package midanix.ridemeter.screens.permissions

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class PermissionRequestViewEffect : BaseViewEffect() {
  class RequestPermissions(val permission: String, val hasShownRationalBefore: Boolean) : PermissionRequestViewEffect()
  class LaunchSystemPermissionRequest(val permission: String) : PermissionRequestViewEffect()
  class CheckPermissions(val permission: String) : PermissionRequestViewEffect()

  object OpenAppPermissionSettings : PermissionRequestViewEffect()
}
