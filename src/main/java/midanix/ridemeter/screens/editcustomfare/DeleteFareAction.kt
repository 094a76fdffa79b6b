/*
 * Returns a bound reference to deleteFare, so callers can invoke it later.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.deleteFareAction() = this::deleteFare
