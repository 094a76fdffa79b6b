/*
 * Forwards to the riding sheet view model's initialize method, so setting up the sheet can be
 * triggered through one named function.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private fun initializeRidingSheet(ridingSheetViewModel: RidingSheetViewModel) {
    ridingSheetViewModel.initialize()
}
