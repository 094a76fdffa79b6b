/*
 * Exercises the fare editor's view model on its own, with no screen and no sign-in, on a fare
 * named Night fare. Tiers are read back through their text fields, with thresholds as decimal
 * strings and rates as cents. The tests wait on uiState because each change lands asynchronously.
 */
package midanix.ridemeter.trips

import midanix.ridemeter.R
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.editcustomfare.EditCustomFareViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules of the custom fare editor: new distance tiers, the check that tier thresholds rise,
 * and the question before unsaved changes are left behind.
 */
@RunWith(RobolectricTestRunner::class)
class CustomFareRulesTest {
    @Before
    fun setUp() = Trips.useLocalServer()

    /**
     * Defaults to a USD fare named Night fare, which the name checks below rely on.
     */
    private fun editor(fare: Fare = Trips.usdFare("Night fare")): EditCustomFareViewModel =
        Trips.viewModel<EditCustomFareViewModel>(EditCustomFareViewModel.Factory(fare))

    @Test
    fun aNewTierStartsFiveUnitsPastTheLastAtThePerDistancePrice() {
        val vm = editor()
        // Waiting for the name makes sure the fare is loaded before any tiers are added.
        awaitUntil { vm.uiState.value.fareNameField.value == "Night fare" }
        vm.onAddDistanceTierClicked()
        vm.onAddDistanceTierClicked()
        awaitUntil { vm.uiState.value.distanceTiers.size == 2 }
        val tiers = vm.uiState.value.distanceTiers
        // The first tier starts at 0 + 5 = 5.0 and the second at 5 + 5 = 10.0.
        assertEquals(listOf("5.0", "10.0"), tiers.map { it.thresholdField.value })
        // 1.00 a mile, in cents.
        assertEquals(listOf("100", "100"), tiers.map { it.rateField.value })

        // Deleting tier 0 leaves the other tier at 10.0; thresholds are not shifted down.
        vm.onDeleteDistanceTierClicked(0)
        awaitUntil { vm.uiState.value.distanceTiers.map { it.thresholdField.value } == listOf("10.0") }
    }

    @Test
    fun tiersWithEqualThresholdsAreNotSaved() {
        val vm = editor()
        val effects = Trips.collected(vm.viewEffects)
        vm.onAddDistanceTierClicked()
        vm.onAddDistanceTierClicked()
        // Tier 1 is set to 5, the same as tier 0, so the thresholds no longer rise.
        vm.onDistanceTierThresholdChanged(1, 5f)
        awaitUntil { vm.uiState.value.distanceTiers.map { it.thresholdField.value } == listOf("5.0", "5.0") }
        vm.saveFare()
        awaitUntil {
            effects.any { it is BaseViewEffect.ShowToast && it.message == StringWrapper.fromResource(R.string.distance_tiers_must_increase) }
        }
        // A refused save shows only the toast and opens no dialog.
        assertNull(vm.uiState.value.generalAlertDialog)
        assertTrue(db { it.allCustomFares }.none { it.displayName == "Night fare" })
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirst() {
        val vm = editor()
        awaitUntil { vm.uiState.value.fareNameField.value == "Night fare" }
        vm.onBackNavigation()
        // Nothing changed yet: no question.
        assertNull(vm.uiState.value.generalAlertDialog)

        vm.onFareNameChanged("Late night fare")
        // An enabled save button shows that the name change counts as unsaved.
        awaitUntil { vm.uiState.value.saveButton.enabled }
        vm.onBackNavigation()
        assertEquals("edit_custom_fare_unsaved_changes_dialog", vm.uiState.value.generalAlertDialog?.testTag)
    }
}
