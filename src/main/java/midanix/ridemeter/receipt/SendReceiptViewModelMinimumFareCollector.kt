/*
 * Copies the minimum-fare setting from a preferences snapshot into the view model, treating a
 * missing value as false.
 */
package midanix.ridemeter.receipt

import midanix.ridemeter.preferences.UserPreferences

class SendReceiptViewModelMinimumFareCollector internal constructor(
    private val viewModel: SendReceiptViewModel,
) {

    suspend fun run(preferencesKey: UserPreferences) {
        viewModel.isMinimumFareEnabled =
            preferencesKey.minimumFareKey ?: false
    }
}
