package midanix.ridemeter.repository

/**
 * State of one permission, starting at PENDING until a request or check resolves.
 */
enum class PermissionResultState {
  // Pending Request or Check
  PENDING,

  // Permission is granted
  GRANTED,

  // Permission is requested, but denied.
  DENIED,
}
