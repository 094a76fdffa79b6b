/*
 * Runs the permission request flow and the rationale dialog for one permission at a time, turning
 * pending results from the permission request repository into view effects the screen acts on. The
 * init collector stores the pending permission and sends either a check or a request effect. The
 * screen then calls back with the outcome through onShowRationale, onPermissionChecked or
 * onPermissionRequestResult. Each outcome clears the dialog and fields through reset and reports
 * the result back to the repository. Leaving for app settings is tracked, so that the next resume
 * re-checks that permission.
 */
package midanix.ridemeter.screens.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import midanix.ridemeter.R
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.repository.PermissionResultType.CHECK
import midanix.ridemeter.repository.PermissionResultType.REQUEST
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.permissions.PermissionRequestViewEffect.CheckPermissions
import midanix.ridemeter.screens.permissions.PermissionRequestViewEffect.LaunchSystemPermissionRequest
import midanix.ridemeter.screens.permissions.PermissionRequestViewEffect.OpenAppPermissionSettings
import midanix.ridemeter.screens.permissions.PermissionRequestViewEffect.RequestPermissions

class PermissionRequestViewModel :
  BaseViewModel<PermissionRequestUiState>(
    PermissionRequestUiState(),
  ) {
  /**
   * Permission currently being handled; set by each pending result and cleared by reset, and while
   * it is null a confirm tap does nothing.
   */
  private var permission: String? = null
  /**
   * Null until a rationale is shown; only an explicit true sends the confirm tap to app settings
   * instead of the system dialog.
   */
  private var hasReachedSystemRequestLimit: Boolean? = null
  /**
   * When set, the next resume re-checks this permission, and a matching check result is reported
   * as REQUEST rather than CHECK.
   */
  private var returningFromRequestActivityFor: String? = null

  /**
   * Falls back to "unknown_permission_request_dialog" when no permission is being handled.
   */
  override val testTag: String get() = "${getPermissionTestTag(permission)}_permission_request_dialog"

  init {
    // Only PENDING results start work, and the permission is stored before the effect is sent so
    // that later callbacks from the screen can find it.
    permissionRequestRepository.pendingPermissionResult
      .filterNotNull()
      .filter { it.state == PermissionResultState.PENDING }
      .onEach { pendingResult ->
        permission = pendingResult.permission
        when (pendingResult.resultType) {
          CHECK -> sendViewEffect(CheckPermissions(pendingResult.permission))
          REQUEST ->
            sendViewEffect(
              RequestPermissions(
                pendingResult.permission,
                permissionRequestRepository.getHasShownRationalAtLeastOnceFor(pendingResult.permission),
              ),
            )
        }
      }.launchIn(viewModelScope)
  }

  /**
   * The repository is notified first; then, for example, after returning from settings for
   * ACCESS_FINE_LOCATION, a CheckPermissions effect for it is sent.
   */
  override suspend fun screenResumedAction(context: Context) {
    permissionRequestRepository.onResume(context)
    returningFromRequestActivityFor?.let { permission ->
      sendViewEffect(CheckPermissions(permission))
    }
  }

  /**
   * Hides the dialog and clears all handling state, so callers must copy the permission before
   * calling it.
   */
  private fun reset() {
    updateUiState {
      it.copy(
        isVisible = false,
        dialogTitle = null,
        dialogConfirmButton = null,
        dialogDismissButton = null,
        rationaleIcon = null,
        rationaleText = null,
      )
    }
    permission = null
    hasReachedSystemRequestLimit = null
    returningFromRequestActivityFor = null
  }

  fun setReturningFromRequestActivity(permission: String) {
    returningFromRequestActivityFor = permission
  }

  /**
   * Fills every dialog field from the permission; unknown permissions get a null title, icon and
   * text but still get both buttons.
   */
  fun onShowRationale(
    permission: String,
    hasReachedSystemRequestLimit: Boolean,
  ) {
    this.hasReachedSystemRequestLimit = hasReachedSystemRequestLimit
    updateUiState {
      it.copy(
        isVisible = true,
        dialogTitle = getRationaleTitleStringRes(permission)?.let { StringWrapper.Resource(it) },
        dialogConfirmButton =
          ButtonState(
            testTag = "${getPermissionTestTag(permission)}_permission_confirm",
            text = StringWrapper.Resource(R.string.ok),
            isEnabled = true,
            onClick = ::onRationaleConfirmTapped,
          ),
        dialogDismissButton =
          TextButtonState(
            testTag = "${getPermissionTestTag(permission)}_permission_dismiss",
            text = StringWrapper.Resource(R.string.no_thanks),
            isEnabled = true,
            onClick = ::onRationaleDismissTapped,
          ),
        rationaleIcon = getRationaleIconDrawableRes(permission)?.let { IconWrapper.Resource(it) },
        rationaleText = getRationaleTextStringRes(permission)?.let { StringWrapper.Resource(it) },
      )
    }

    // Stored so the next REQUEST for this permission is sent with the rationale flag set to true.
    permissionRequestRepository.setHasShownRationalAtLeastOnceFor(permission, true)
  }

  fun onRationaleConfirmTapped() {
    permission?.let { permission ->
      if (hasReachedSystemRequestLimit == true) {
        // Marked before leaving, because the settings screen returns no result and only the resume
        // re-check learns the outcome.
        returningFromRequestActivityFor = this.permission
        sendViewEffect(OpenAppPermissionSettings)
      } else {
        sendViewEffect(LaunchSystemPermissionRequest(permission))
      }
    }
  }

  fun onRationaleDismissTapped() {
    // Copied because reset nulls the field before the result is reported.
    val permission = permission
    reset()
    permissionRequestRepository.onPermissionResult(permission, REQUEST, false)
  }

  fun onPermissionChecked(
    permission: String,
    isGranted: Boolean,
  ) {
    // Evaluated before reset clears the field; a check for ACCESS_FINE_LOCATION after returning
    // for ACCESS_FINE_LOCATION is reported as REQUEST, while a check for any other permission is
    // reported as CHECK.
    val isReturningFromRequestActivity = returningFromRequestActivityFor == permission
    reset()
    permissionRequestRepository.onPermissionResult(
      permission,
      if (isReturningFromRequestActivity) REQUEST else CHECK,
      isGranted,
    )
  }

  fun onPermissionRequestResult(isGranted: Boolean) {
    val permission = permission

    // The app-defined battery optimization permission also emits an analytics event and a log
    // line, with the result held in a property named battery_optimization_disabled.
    if (permission == "midanix.ridemeter.permission.BATTERY_OPTIMIZATION") {
      val eventProperties = JSONObject()
      eventProperties.put("battery_optimization_disabled", isGranted)
      AnalyticsRepository.getInstance().track("battery_optimization_result", eventProperties)

      if (isGranted) {
        SentryLogger.d("Battery optimization successfully disabled")
      } else {
        SentryLogger.e("Battery optimization still enabled after user interaction")
      }
    }

    reset()
    permissionRequestRepository.onPermissionResult(permission, REQUEST, isGranted)
  }

  /**
   * All three location permissions share one icon, and any unlisted permission yields null.
   */
  @DrawableRes
  private fun getRationaleIconDrawableRes(permission: String): Int? =
    when (permission) {
      POST_NOTIFICATIONS -> R.drawable.ic_notifications_24dp

      ACCESS_FINE_LOCATION,
      ACCESS_COARSE_LOCATION,
      ACCESS_BACKGROUND_LOCATION,
      -> R.drawable.ic_location_on_24dp

      "midanix.ridemeter.permission.BATTERY_OPTIMIZATION" -> R.drawable.ic_battery_saver_24dp

      else -> null
    }

  /**
   * Background location has its own title, unlike the icon, which it shares with the other
   * location permissions.
   */
  @StringRes
  private fun getRationaleTitleStringRes(permission: String): Int? =
    when (permission) {
      POST_NOTIFICATIONS -> R.string.notification_permission_title

      ACCESS_FINE_LOCATION,
      ACCESS_COARSE_LOCATION,
      -> R.string.location_permission_title

      "midanix.ridemeter.permission.BATTERY_OPTIMIZATION" -> R.string.battery_optimization_permission_title

      ACCESS_BACKGROUND_LOCATION -> R.string.background_location_permission_title

      else -> null
    }

  @StringRes
  private fun getRationaleTextStringRes(permission: String): Int? =
    when (permission) {
      POST_NOTIFICATIONS -> R.string.notification_permission_rationale

      ACCESS_FINE_LOCATION,
      ACCESS_COARSE_LOCATION,
      -> R.string.location_permission_rationale

      "midanix.ridemeter.permission.BATTERY_OPTIMIZATION" -> R.string.battery_optimization_permission_rationale

      ACCESS_BACKGROUND_LOCATION -> R.string.background_location_permission_rationale

      else -> null
    }

  /**
   * Also used with a null permission, which maps to "unknown" like any unlisted value.
   */
  private fun getPermissionTestTag(permission: String?): String =
    when (permission) {
      POST_NOTIFICATIONS -> "post_notifications"
      ACCESS_FINE_LOCATION -> "fine_location"
      ACCESS_COARSE_LOCATION -> "coarse_location"
      "midanix.ridemeter.permission.BATTERY_OPTIMIZATION" -> "battery_optimization"
      ACCESS_BACKGROUND_LOCATION -> "background_location"
      else -> "unknown"
    }

  /**
   * Builds this view model whatever class is asked for, so the cast is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  class Factory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PermissionRequestViewModel() as T
  }
}
