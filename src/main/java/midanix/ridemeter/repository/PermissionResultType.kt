package midanix.ridemeter.repository

/**
 * The type of permission result received.
 * A permission request can return just the new active state of the permission (AKA a permission check)
 * Or return the result of prompting the OS for the request.
 */
enum class PermissionResultType {

  /**
   * A response to actually prompting the OS for the permission
   */
  REQUEST,

  /**
   * Result just indicates the new active state of the permission
   */
  CHECK
}
