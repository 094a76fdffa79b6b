/*
 * Tests each fare setting by building its dialog view model from the repository singletons,
 * calling its select method and reading the stored value back through Trips.preferences. Dialog
 * outcomes arrive on two streams: events carry SettingSaved and ValidationError, and viewEffects
 * carry navigation such as the route to the subscription screen. The last test updates a trip in
 * the database and checks that the trip estimate view model picks up the new fare.
 */
package midanix.ridemeter.trips

import android.app.Application
import java.util.Currency
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.settings.SettingsDialogState
import midanix.ridemeter.screens.settings.dialogs.CurrencySelectionViewModel
import midanix.ridemeter.screens.settings.dialogs.DistanceUnit
import midanix.ridemeter.screens.settings.dialogs.DistanceUnitDialogViewModel
import midanix.ridemeter.screens.settings.dialogs.GPSAccuracyDialogViewModel
import midanix.ridemeter.screens.settings.dialogs.SurgeDialogViewModel
import midanix.ridemeter.screens.settings.dialogs.WaitTimeFeeDialogViewModel
import midanix.ridemeter.trip_estimate.TripEstimateViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The fare settings of the settings screen, each through its dialog's view model, stored
 * in DataStore; the Pro-only ones stay behind the paywall for a driver without Meter Pro.
 */
@RunWith(RobolectricTestRunner::class)
class FareSettingsJobTest {
    /**
     * A getter, so every use fetches the repository instance current at that moment.
     */
    private val dataStore get() = DataStoreRepository.getInstance()

    @Before
    fun setUp() = Trips.useLocalServer()

    @Test
    fun surgeWaitTimeFeeAndCurrencyAreStored() {
        val surge = SurgeDialogViewModel(dataStore)
        val surgeEvents = Trips.collected(surge.events)
        surge.onSettingValidatedAndSelected(1.5f)
        // 1.5 is stored as the global surge multiplier before SettingSaved is checked.
        awaitUntil { Trips.preferences().surgeGlobalMultiplier == 1.5f }
        awaitUntil { SettingDialogEvent.SettingSaved in surgeEvents }

        val waitTime = WaitTimeFeeDialogViewModel(dataStore, CurrencyRepository.getInstance())
        val waitEvents = Trips.collected(waitTime.events)
        // The wait time rate is in minor units, so 75 is 0.75 in a two-decimal currency.
        waitTime.onSettingValidatedAndSelected(75L)
        awaitUntil { Trips.preferences().waitTimeRateMinorUnits == 75L }
        awaitUntil { SettingDialogEvent.SettingSaved in waitEvents }

        val currency = CurrencySelectionViewModel(CurrencyRepository.getInstance())
        // The currency goes through the currency repository, so the check reads it back there.
        currency.onSettingSelected(Currency.getInstance("EUR"))
        awaitUntil { CurrencyRepository.getInstance().currency.value.currencyCode == "EUR" }
    }

    @Test
    fun outOfRangeSurgeIsRefusedAndNotStored() {
        // The stored value is kept so the test can show that the refused write changes nothing.
        val before = Trips.preferences().surgeGlobalMultiplier
        val surge = SurgeDialogViewModel(dataStore)
        val events = Trips.collected(surge.events)
        // 12 is refused with a ValidationError.
        surge.onSettingValidatedAndSelected(12f)
        awaitUntil { events.any { it is SettingDialogEvent.ValidationError } }
        assertEquals(before, Trips.preferences().surgeGlobalMultiplier)
    }

    @Test
    fun gpsAccuracyWithoutProGoesToThePaywallAndWithProIsStored() {
        val before = Trips.preferences().gpsAccuracyThreshold
        val gps = GPSAccuracyDialogViewModel(dataStore, SubscriptionRepository.getInstance())
        val effects = Trips.collected(gps.viewEffects)
        // Without Pro, even 20, a value accepted later, only opens the paywall and stores nothing.
        gps.onSettingValidatedAndSelected(20)
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ManageSubscriptionScreenRoute } }
        assertEquals(before, Trips.preferences().gpsAccuracyThreshold)

        // Validation errors come on events, not on viewEffects, so a second collector is needed.
        val events = Trips.collected(gps.events)
        // 60 is refused with a ValidationError.
        gps.onSettingValidatedAndSelected(60)
        awaitUntil { events.any { it is SettingDialogEvent.ValidationError } }

        Trips.setMeterPro(true)
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        // With Pro on, the same 20 is stored.
        gps.onSettingValidatedAndSelected(20)
        awaitUntil { Trips.preferences().gpsAccuracyThreshold == 20 }
    }

    @Test
    fun minimumFareAlwaysOnFromTheSettingsList() {
        // Pro is turned on before the settings view model is made.
        Trips.setMeterPro(true)
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        val settings = settingsViewModel()
        val row = settings.row("adjust_minimum_fare_list_item")
        // The minimum fare switch starts off; a tap on the row turns it on.
        assertFalse((row.trailingContent as ListItemTrailingContent.Switch).checked)
        row.onClick!!.invoke()
        awaitUntil { Trips.preferences().isMinimumFareAlwaysOn }
        // The row is fetched again so the check reads the current state.
        awaitUntil { (settings.row("adjust_minimum_fare_list_item").trailingContent as ListItemTrailingContent.Switch).checked }

        // Tapping the surge row sets the settings state to the surge dialog.
        settings.row("surge_multiplier_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.SURGE }
    }

    @Test
    fun aTripEstimateLabelsItsDistanceInTheUnitOfItsUpdatedFare() {
        // The trip starts with the default fare, and the estimate is built on this trip.
        val trip = Trips.localTrip()
        val estimate = Trips.viewModel<TripEstimateViewModel>(
            TripEstimateViewModel.Factory(Trips.context as Application, Currency.getInstance("USD"), trip, null)
        )
        // The same trip is written again with a metric fare after the estimate already exists.
        db { it.insertTrip(trip.copy(fareInfo = Trips.usdFare().copy(metric = true))) }
        // The estimate follows the stored trip, so its fare turns metric without a new view model.
        awaitUntil { estimate.completedTrip.fareInfo?.metric == true }
        assertEquals(R.string.metric_unit, estimate.distanceUnit)
    }
}
