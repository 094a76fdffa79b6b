/*
 * Returns a bound reference to discardChanges for the screen to call later.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.discardChangesAction() = this::discardChanges
