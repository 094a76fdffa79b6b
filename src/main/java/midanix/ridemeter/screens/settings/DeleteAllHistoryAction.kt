/*
 * Deletes all trips on the server and clears the local history only when that call returns a
 * successful response. It then shows a success or failure toast. An exception from the API call
 * becomes a null response, so it is handled as a failure. The finally block dismisses the alert
 * dialog whatever happens.
 */
package midanix.ridemeter.screens.settings

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper

internal class DeleteAllHistoryAction(private val model: SettingsViewModel) {
  suspend operator fun invoke() {
    try {
      val response = try {
        model.apiService.deleteAllTrips()
      } catch (_: Exception) {
        null
      }
      try {
        if (response != null && response.isSuccessful) {
          model.sqliteUtils.deleteHistory()
          model.sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.delete_ride_history_success)))
        } else {
          model.sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.delete_ride_history_fail)))
        }
      } catch (_: Exception) {
        model.sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.delete_ride_history_fail)))
      }
    } finally {
      model.dismissGeneralAlertDialog()
    }
  }
}
