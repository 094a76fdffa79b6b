/*
 * Checks the Start Ride fare details dialog: setting a fare fills uiState with the fare's name as
 * title and its rates formatted in the fare's currency.
 */
package midanix.ridemeter.ride

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.faredetailsdialog.FareDetailsDialogViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fare details dialog of Start Ride lists the rates of the fare. */
@RunWith(RobolectricTestRunner::class)
class FareDetailsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun fareDetailsListTheRates() {
        Ride.init()
        val details = FareDetailsDialogViewModel()
        details.setFare(Fare(base = 3f, minuteRate = 0.5f, safeRideFee = 1f, minimumFare = 10f, metric = true,
            displayName = "Airport", distanceRate = 1.25f, currencyCode = "USD"))
        val state = details.uiState.value
        assertEquals("Airport", state.dialogTitle.resolve(app))
        // The order is minute rate, base, safe ride fee, minimum and distance rate: 0.5, 3, 1, 10
        // and 1.25 in USD.
        assertEquals(listOf("$0.50", "$3.00", "$1.00", "$10.00", "$1.25"), state.fareDetails.map { it.value })
    }
}
