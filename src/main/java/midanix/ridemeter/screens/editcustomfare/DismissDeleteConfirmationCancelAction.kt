/*
 * Maps cancelling the delete confirmation onto the shared dismissGeneralAlertDialog reference.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.dismissDeleteConfirmationCancelAction() = this::dismissGeneralAlertDialog
