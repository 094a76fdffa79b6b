/*
 * Binds dismissGeneralAlertDialog as the handler for dismissing the delete confirmation.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.dismissDeleteConfirmationAction() = this::dismissGeneralAlertDialog
