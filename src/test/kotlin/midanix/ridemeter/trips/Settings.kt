/*
 * Builds the settings view model on the app's singleton repositories and waits until it has loaded
 * a section. It then finds a row by its test tag across every section, so a test can tap rows the
 * way the screen does.
 */
package midanix.ridemeter.trips

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.settings.SettingsViewModel
import midanix.ridemeter.sql.SqliteUtils

/** The settings screen's view model as the screen builds it, once its sections are there. */
fun settingsViewModel(): SettingsViewModel {
    val vm = SettingsViewModel.Factory(
        profileRepository = ProfileRepository.getInstance(),
        currencyRepository = CurrencyRepository.getInstance(),
        subscriptionRepository = SubscriptionRepository.getInstance(),
        apiService = ApiService.getInstance(),
        sqliteUtils = SqliteUtils.getInstance(),
        fleetRepository = FleetRepository.getInstance(),
    ).let { Trips.viewModel<SettingsViewModel>(it) }
    // A non-null settingsSection is the only sign of loading checked here; other sections may
    // still be null.
    awaitUntil { vm.uiState.value.settingsSection != null }
    return vm
}

/** The settings row with this test tag, from whichever section holds it. */
fun SettingsViewModel.row(testTag: String): ListItemState = with(uiState.value) {
    // listOfNotNull skips sections not yet built, and each section's second holds its rows. When
    // no row has the tag, first throws NoSuchElementException and the test fails. When two rows
    // share a tag, the earlier section in this order wins.
    listOfNotNull(profileSection, customerSupportSection, digitalPaymentsSection, settingsSection, meterProSection, actionsSection, aboutSection, developerOptionsSection)
        .flatMap { it.second }
        .first { it.testTag == testTag }
}
