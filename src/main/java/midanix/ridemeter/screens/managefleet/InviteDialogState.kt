/*
 * Holds the invite dialog's visibility and sending flags, both false by default.
 */
package midanix.ridemeter.screens.managefleet

data class InviteDialogState(
  val isVisible: Boolean = false,
  val isSending: Boolean = false
)
