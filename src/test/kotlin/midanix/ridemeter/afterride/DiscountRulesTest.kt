/*
 * Exercises the trip-options discount dialog through its view model alone, with no UI rendered.
 * `openDiscountDialog` waits for the discount list item, taps it, and waits for `DiscountDialog`
 * to become the active dialog; the `dialog` extension then reads it on each access. Two tests feed
 * text into `onDiscountDialogValuesChanged` and check the format error and whether confirm is
 * enabled. The third test signs out after opening the dialog, so the server refuses the confirm.
 * It then checks that the dialog stays open and the stored trip gets no discount.
 */
package midanix.ridemeter.afterride

import midanix.ridemeter.R
import midanix.ridemeter.screens.tripoptions.TripOptionsDialog
import midanix.ridemeter.screens.tripoptions.TripOptionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discount rules of the trip options: what may be confirmed, and a discount the server refuses. */
@RunWith(RobolectricTestRunner::class)
class DiscountRulesTest {
    /**
     * The list items are built asynchronously, so the wait must come before the discount item is
     * looked up.
     */
    private fun openDiscountDialog(tripId: String): TripOptionsViewModel {
        val viewModel = TripOptionsViewModel.Factory(tripId, true, {}, AfterRide.context).create(TripOptionsViewModel::class.java)
        awaitUntil { viewModel.uiState.value.listItems.any { it.testTag == "discount_list_item" } }
        viewModel.uiState.value.listItems.first { it.testTag == "discount_list_item" }.onClick!!()
        awaitUntil { viewModel.uiState.value.activeDialog is TripOptionsDialog.DiscountDialog }
        return viewModel
    }

    /**
     * This cast throws if another dialog, or none, is active, so it is used only after
     * `openDiscountDialog` has returned.
     */
    private val TripOptionsViewModel.dialog get() = uiState.value.activeDialog as TripOptionsDialog.DiscountDialog

    @Test
    fun percentagesAreWholeNumbersUpToAHundred() {
        AfterRide.signIn()
        val viewModel = openDiscountDialog(AfterRide.finishedTrip().client_id)
        // The dialog opens on the percentage type.
        assertEquals("percentage", viewModel.dialog.type)

        // Each call changes only the named field; the others keep their current values.
        viewModel.onDiscountDialogValuesChanged(percentageText = "10")
        assertTrue(viewModel.dialog.isConfirmEnabled)
        viewModel.onDiscountDialogValuesChanged(percentageText = "10.5")
        assertTrue(viewModel.dialog.hasValidationError)
        assertEquals(R.string.percentage_format_error, viewModel.dialog.validationErrorMessageRes)
        viewModel.onDiscountDialogValuesChanged(percentageText = "101")
        // 101 passes the format check but is above 100, so confirm stays disabled.
        assertFalse(viewModel.dialog.isConfirmEnabled)
        // Zero is well formed but cannot be confirmed; no error is shown for it.
        viewModel.onDiscountDialogValuesChanged(percentageText = "0")
        assertFalse(viewModel.dialog.hasValidationError)
        assertFalse(viewModel.dialog.isConfirmEnabled)
    }

    @Test
    fun fixedAmountsHaveTwoDecimalsAndStayWithinTheTotal() {
        AfterRide.signIn()
        val viewModel = openDiscountDialog(AfterRide.finishedTrip().client_id)
        viewModel.onDiscountDialogValuesChanged(type = "fixed", fixedText = "5.25")
        assertTrue(viewModel.dialog.isConfirmEnabled)
        viewModel.onDiscountDialogValuesChanged(fixedText = "5.255")
        assertTrue(viewModel.dialog.hasValidationError)
        assertEquals(R.string.fixed_format_error, viewModel.dialog.validationErrorMessageRes)
        // Formats with `Locale.US` so the text always uses a dot as decimal separator. For
        // example, a total of 12.00 gives "13.00", one above the total.
        val aboveTotal = "%.2f".format(java.util.Locale.US, viewModel.dialog.currentTotal + 1)
        viewModel.onDiscountDialogValuesChanged(fixedText = aboveTotal)
        assertFalse(viewModel.dialog.isConfirmEnabled)
        // Switching back keeps each type's own text.
        viewModel.onDiscountDialogValuesChanged(type = "percentage")
        // No percentage was ever typed in this test, so "" shows that the fixed text did not carry
        // over to the percentage field.
        assertEquals("", viewModel.dialog.percentageText)
    }

    @Test
    fun aDiscountTheServerRefusesKeepsTheDialogOpenAndTheTripUnchanged() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        val viewModel = openDiscountDialog(trip.client_id)
        // Signed out, the server refuses every change.
        AfterRide.signOut()
        viewModel.onDiscountDialogValuesChanged(percentageText = "10")

        viewModel.onDiscountConfirmTapped()
        // `as?` gives null rather than throwing if the dialog has closed, so the loop keeps
        // polling instead of failing on a cast.
        awaitUntil { (viewModel.uiState.value.activeDialog as? TripOptionsDialog.DiscountDialog)?.isLoading == false }
        // Runs the main looper for a further second, so a late close of the dialog would show
        // before the checks below.
        idleFor(1_000)
        assertTrue(viewModel.uiState.value.activeDialog is TripOptionsDialog.DiscountDialog)
        // Reads the trip from the local database, so the check covers the phone's copy, not just
        // the screen.
        assertTrue(AfterRide.localTrip(trip.client_id).discounts.isNullOrEmpty())
    }
}
