/*
 * Drives the custom fare editor's view model as a signed-in driver and checks each saved change in
 * two places. One is the Room table that stored reads; the other is the user_fares list the server
 * returns. Each step opens a new editor, collects its view effects, calls its change methods and
 * waits for NavigateBack as the sign that a save or delete has finished. The one Compose test
 * renders the editor screen to check how the base price field formats typed digits.
 */
package midanix.ridemeter.trips

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.editcustomfare.EditCustomFareScreen
import midanix.ridemeter.screens.editcustomfare.EditCustomFareViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A custom fare is added, edited and deleted in the fare editor; each change is stored on
 * the server and in the phone's Room database. The first custom fare is free, more need Meter Pro.
 */
@RunWith(RobolectricTestRunner::class)
class CustomFareJobTest {
    /**
     * Only the Compose test sets content on this rule; the view-model tests leave it unused.
     */
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // A signed-in account is needed, since the fares are also read back from the server's fare
        // list.
        Trips.signIn()
    }

    // The screen before closes first, as the editor does after a save or delete.
    private fun editor(fare: Fare): EditCustomFareViewModel =
        Trips.closeScreens().let { Trips.viewModel<EditCustomFareViewModel>(EditCustomFareViewModel.Factory(fare)) }

    /**
     * Finds a fare in the Room table by its display name, or null when no fare has it.
     */
    private fun stored(name: String): Fare? = db { it.allCustomFares }.firstOrNull { it.displayName == name }

    /**
     * Reads this account's fares from the server; the !! fails the test when the response has no
     * body.
     */
    private fun onServer(): List<Fare> = runBlocking { ApiService.getInstance().getFares().body()!!.user_fares }

    @Test
    fun addEditAndDeleteACustomFare() {
        // Add: base 4.00, 2.00 a mile, 0.30 a minute, 8% tax, a tier from 10 miles.
        val add = editor(Trips.usdFare("").copy(base = 0f, distanceRate = 0f, minuteRate = 0f))
        val addEffects = Trips.collected(add.viewEffects)
        add.onFareNameChanged("Airport")
        // Prices are passed in cents: 400 is 4.00, 200 is 2.00 a mile and 30 is 0.30 a minute, as
        // the asserts below read them.
        add.onBaseFareChanged(400)
        add.onPricePerDistanceChanged(200)
        add.onPricePerMinuteChanged(30)
        // The tax rate is given as typed text, so "8" is stored as 8.
        add.onTaxRateChanged("8")
        add.onAddDistanceTierClicked()
        // Tier 0, just added, gets a threshold of 10.
        add.onDistanceTierThresholdChanged(0, 10f)
        // The changes reach uiState asynchronously, so the save waits until the button is enabled
        // and the tier is present.
        awaitUntil { add.uiState.value.saveButton.enabled && add.uiState.value.distanceTiers.size == 1 }
        add.saveFare()
        awaitUntil { addEffects.any { it == BaseViewEffect.NavigateBack } }
        val added = stored("Airport")!!
        assertEquals(4f, added.base)
        assertEquals(2f, added.distanceRate)
        // A tolerance is used because 0.30 may not land exactly on 0.3f.
        assertEquals(0.3f, added.minuteRate, 0.0001f)
        assertEquals(8f, added.taxRate)
        assertEquals(10f, added.distanceTiers!!.single().threshold)
        // The server's list holds a fare with the same id that Room stored.
        assertTrue(onServer().any { it.id == added.id })

        // Edit: the saved fare opens with delete enabled; raise the minimum fare.
        val edit = editor(added)
        val editEffects = Trips.collected(edit.viewEffects)
        // An enabled delete button shows that the editor opened the fare as an already saved one.
        awaitUntil { edit.uiState.value.deleteButton.enabled }
        // 1500 cents is a minimum of 15.00; the toggle that follows switches the minimum fare on.
        edit.onMinimumFareChanged(1500)
        edit.toggleMinimumFareEnabled()
        awaitUntil { edit.uiState.value.saveButton.enabled }
        edit.saveFare()
        awaitUntil { editEffects.any { it == BaseViewEffect.NavigateBack } }
        // Room may lag behind NavigateBack, so the stored value is awaited rather than read once.
        awaitUntil { stored("Airport")?.minimumFare == 15f }
        // Saving an edit keeps the fare's id instead of adding a second fare.
        assertEquals(added.id, stored("Airport")!!.id)
        assertEquals(15f, onServer().first { it.id == added.id }.minimumFare)

        // Delete, after the confirmation.
        val delete = editor(stored("Airport")!!)
        val deleteEffects = Trips.collected(delete.viewEffects)
        awaitUntil { delete.uiState.value.deleteButton.enabled }
        // The delete click only opens the confirmation dialog; nothing is removed until the dialog
        // is confirmed.
        delete.uiState.value.deleteButton.onClick!!.invoke()
        assertEquals("edit_custom_fare_delete_confirmation_dialog", delete.uiState.value.generalAlertDialog?.testTag)
        delete.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        awaitUntil { deleteEffects.any { it == BaseViewEffect.NavigateBack } }
        assertNull(stored("Airport"))
        assertTrue(onServer().none { it.id == added.id })
    }

    @Test
    fun aRoundPriceTypedOverTheZeroKeepsItsZeros() {
        // The base starts at 0, so the field shows zero before the digits are typed over it.
        compose.setContent { EditCustomFareScreen(Trips.usdFare("Airport").copy(base = 0f), rememberNavController()) }
        // "400" is read as cents and is expected to show as $4.00, keeping both zeros.
        compose.onNodeWithTag("base_fare_input").performTextReplacement("400")
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("base_fare_input") and hasText("$4.00")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSecondCustomFareNeedsMeterPro() {
        val first = editor(Trips.usdFare("Day"))
        val firstEffects = Trips.collected(first.viewEffects)
        // The first custom fare saves without Meter Pro.
        first.saveFare()
        awaitUntil { firstEffects.any { it == BaseViewEffect.NavigateBack } }

        val second = editor(Trips.usdFare("Night"))
        val effects = Trips.collected(second.viewEffects)
        // The second save routes to the paywall instead, and no fare named Night is stored.
        second.saveFare()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ManageSubscriptionScreenRoute } }
        assertNull(stored("Night"))
    }
}
