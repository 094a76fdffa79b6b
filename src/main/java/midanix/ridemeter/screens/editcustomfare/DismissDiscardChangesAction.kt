/*
 * Reuses dismissGeneralAlertDialog as the bound handler for dismissing discarded changes.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.dismissDiscardChangesAction() = this::dismissGeneralAlertDialog
