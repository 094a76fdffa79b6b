/*
 * Returns a bound reference to saveFare for callers to invoke later.
 */
package midanix.ridemeter.screens.editcustomfare

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditCustomFareViewModel.saveFareAction() = this::saveFare
