/*
 * Before each test, a new driver signs in on the local server. The test then taps settings rows by
 * tag and watches the settings view model's state and effects. The settings state only says which
 * dialog is open. Each dialog's view model is built separately on the DataStoreRepository, and its
 * result is checked in the stored preferences, the Room database or the server. awaitUntil runs
 * the main looper between steps, so the view model's coroutines advance only there.
 */
package midanix.ridemeter.trips

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.ComponentLibraryScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.ProfileScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.AudioGuidance
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.componentlibrary.ComponentExample
import midanix.ridemeter.screens.componentlibrary.ComponentLibraryViewModel
import midanix.ridemeter.screens.remoteconfigoverridedialog.RemoteConfigOverrideDialogViewModel
import midanix.ridemeter.screens.settings.SettingsDialogState
import midanix.ridemeter.screens.settings.dialogs.EnvironmentPickerDialogViewModel
import midanix.ridemeter.screens.settings.dialogs.NavigationSettingsDialogViewModel
import midanix.ridemeter.screens.settings.dialogs.NightModeDialogViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings screen: night mode and navigation settings, deleting the ride
 * history, the support rows, and the developer options.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    /**
     * A getter, so every use calls getInstance again instead of keeping the instance from when the
     * test object was built.
     */
    private val dataStore get() = DataStoreRepository.getInstance()

    @Before
    fun setUp() {
        // signIn first runs useLocalServer, which clears the Meter Pro override and drops
        // repositories left from earlier tests, so each test starts without Meter Pro.
        Trips.signIn()
    }

    @Test
    fun nightModeIsProAndNavigationSettingsAreStored() {
        val settings = settingsViewModel()
        val effects = Trips.collected(settings.viewEffects)
        // Without Meter Pro, the night mode row sends the driver to the subscription screen and
        // opens no dialog.
        settings.row("dark_mode_list_item").onClick!!.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ManageSubscriptionScreenRoute } }
        assertEquals(SettingsDialogState.NONE, settings.uiState.value.settingDialog)

        Trips.setMeterPro(true)
        // The override is written to DataStore, and the subscription flag follows it later, so the
        // test waits for the flag before tapping again.
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        settings.row("dark_mode_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.NIGHT_MODE }
        // The dialog's view model writes nightMode straight to DataStore; the wait reads it back
        // through preferences.
        NightModeDialogViewModel(dataStore).onSettingSelected(true)
        awaitUntil { Trips.preferences().nightMode == true }
        // The dialog is dismissed and its state returns to NONE before the next row is tapped.
        settings.onDialogDismissed()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.NONE }

        settings.row("navigation_settings_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.NAVIGATION_SETTINGS }
        val navigation = NavigationSettingsDialogViewModel(dataStore)
        // The values are read right after runBlocking returns, without waiting, so these writes
        // must be finished when it does.
        runBlocking {
            navigation.updateDefaultNavigationApp(NavigationApp.WAZE)
            navigation.updateDefaultToNavigation(true)
            navigation.updateBluetoothEnabled(true)
            // The mute state is stored as the enum's value, not as the enum.
            navigation.updateAudioGuidance(AudioGuidance.SILENT.value)
        }
        val prefs = Trips.preferences()
        assertEquals(NavigationApp.WAZE, prefs.defaultNavigationApp)
        assertTrue(prefs.defaultToNavigation)
        assertTrue(prefs.isNavigationBluetoothEnabled)
        assertEquals(AudioGuidance.SILENT.value, prefs.navigationMuteState)
    }

    @Test
    fun deleteAllRideHistoryOnTheServerAndThePhone() {
        val trip = Trips.localTrip()
        // localTrip stores the trip only in Room; the upload puts it on the server too, and
        // getOrThrow fails the test if the upload fails.
        runBlocking { TripRepository.getInstance().uploadTripSafely(trip).getOrThrow() }
        val settings = settingsViewModel()
        val effects = Trips.collected(settings.viewEffects)

        settings.row("delete_ride_history_list_item").onClick!!.invoke()
        // The confirmation dialog is read straight after the tap, without waiting, so the click
        // must set it at once.
        val dialog = settings.uiState.value.generalAlertDialog!!
        assertEquals("settings_delete_ride_history_confirmation_dialog", dialog.testTag)
        dialog.getOnConfirmButtonTappedWithAnalytics().invoke()
        awaitUntil { effects.any { it is BaseViewEffect.ShowToast } }
        // The toast is compared by equality with one built from the success string resource.
        assertEquals(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.delete_ride_history_success)), effects.first { it is BaseViewEffect.ShowToast })
        awaitUntil { settings.uiState.value.generalAlertDialog == null }
        assertTrue(db { it.allTrips }.isEmpty())
        // The driver is new in every test, so an empty list means the one uploaded trip was
        // deleted on the server too.
        val onServer = runBlocking { ApiService.getInstance().getTrips(ApiService.GetTripsRequest(cursor = null, limit = 10)).body()!!.trips }
        assertTrue(onServer.isEmpty())
    }

    @Test
    fun supportRowsOpenTheirPlaces() {
        val settings = settingsViewModel()
        val effects = Trips.collected(settings.viewEffects)
        settings.row("profile_list_item").onClick!!.invoke()
        settings.row("discord_community_list_item").onClick!!.invoke()
        settings.row("privacy_policy_list_item").onClick!!.invoke()
        // Each tap gives one effect. The two web rows give NavigateToWebPage in tap order, which
        // the URL list below relies on.
        awaitUntil { effects.size >= 3 }
        assertTrue(effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ProfileScreenRoute })
        assertEquals(
            listOf("https://discord.gg/example-invite", "http://www.about.example/privacy"),
            effects.filterIsInstance<BaseViewEffect.NavigateToWebPage>().map { it.url },
        )

        // Reporting an issue opens the feedback dialog instead of emitting an effect.
        settings.row("report_issue_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.FEEDBACK }
    }

    @Test
    fun developerOptionsPickTheEnvironmentOverrideRemoteConfigAndShowTheComponentLibrary() {
        val settings = settingsViewModel()
        val effects = Trips.collected(settings.viewEffects)
        settings.row("environment_picker_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.ENVIRONMENT }
        EnvironmentPickerDialogViewModel(dataStore).onSettingSelected(Environment.STAGING)
        awaitUntil { Trips.preferences().selectedEnvironment == Environment.STAGING }
        // The test switches back to LOCALHOST, the environment signIn set, so the app ends pointed
        // at the local server.
        EnvironmentPickerDialogViewModel(dataStore).onSettingSelected(Environment.LOCALHOST)
        awaitUntil { Trips.preferences().selectedEnvironment == Environment.LOCALHOST }

        settings.row("remote_config_override_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.REMOTE_CONFIG_OVERRIDE }
        val overrides = Trips.viewModel<RemoteConfigOverrideDialogViewModel>(RemoteConfigOverrideDialogViewModel.Factory())
        // The check here only requires the override list to load with at least one entry.
        awaitUntil { overrides.uiState.value.overrides.isNotEmpty() }

        settings.row("component_library_list_item").onClick!!.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ComponentLibraryScreenRoute } }
        val library = Trips.viewModel<ComponentLibraryViewModel>(ComponentLibraryViewModel.Factory())
        // The library shows one item for each ComponentExample entry. Tapping the first selects
        // that entry, and back navigation clears the selection to null.
        assertEquals(ComponentExample.entries.size, library.uiState.value.componentListItems.size)
        library.uiState.value.componentListItems.first().onClick!!.invoke()
        assertEquals(ComponentExample.entries.first(), library.uiState.value.selectedComponent)
        library.onBackNavigation()
        assertEquals(null, library.uiState.value.selectedComponent)
    }
}
