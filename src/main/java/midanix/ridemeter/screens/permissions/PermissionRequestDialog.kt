/*
 * Turns permission view effects from PermissionRequestViewModel into Android calls and reports the
 * outcomes back to that view model. The composable builds two activity-result launchers, one for
 * the system permission prompt and one for the battery optimization settings screen, and a
 * remembered effect handler that it passes to BaseView as onViewEffect. Ordinary permissions are
 * checked through ContextCompat, while the string
 * midanix.ridemeter.permission.BATTERY_OPTIMIZATION is treated as a pseudo-permission answered by
 * PowerManager. Direct checks and both launchers report back through onPermissionChecked or
 * onPermissionRequestResult.
 */
package midanix.ridemeter.screens.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect

/**
 * Handles permission view effects: checks a permission, requests it (showing a rationale or the app settings
 * when needed), or asks to ignore battery optimization.
 */
@Composable
fun PermissionRequestDialog(navController: NavHostController) {
  val context = LocalContext.current

  // viewModel() keeps one instance per ViewModelStoreOwner, so its state survives recomposition
  // and configuration changes.
  val viewModel: PermissionRequestViewModel = viewModel(factory = PermissionRequestViewModel.Factory())

  val systemPermissionRequest = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission()
  ) { permissionGranted -> viewModel.onPermissionRequestResult(permissionGranted) }

  // The activity result code is ignored; after the settings screen closes, the state is re-read
  // from PowerManager, so the reported result reflects what the user actually chose.
  val batteryOptimizationPermissionRequest = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.StartActivityForResult()
  ) { viewModel.onPermissionRequestResult(context.isBatteryOptimizationDisabled()) }

  // Keyed on the context, the view model and both launchers, so the handler lambda is rebuilt only
  // when one of them changes.
  val handleEffect = remember<suspend (BaseViewEffect) -> Unit>(
    context,
    viewModel,
    systemPermissionRequest,
    batteryOptimizationPermissionRequest
  ) {
    { effect ->
      when (effect) {
        is PermissionRequestViewEffect.CheckPermissions -> {
          val permission = effect.permission
          viewModel.onPermissionChecked(
            permission,
            when (permission) {
              "midanix.ridemeter.permission.BATTERY_OPTIMIZATION" -> context.isBatteryOptimizationDisabled()
              else -> context.isPermissionGranted(permission)
            }
          )
        }
        is PermissionRequestViewEffect.RequestPermissions -> {
          val permission = effect.permission

          // The battery pseudo-permission cannot go through the runtime permission prompt, so it
          // is sent to the system settings intent instead.
          if (permission != "midanix.ridemeter.permission.BATTERY_OPTIMIZATION") {
            val shouldShowRequestPermissionRationale =
              shouldShowRequestPermissionRationale(context, permission)
            // Order matters: an already granted permission short-circuits, then a rationale
            // Android asks for is shown, and the system prompt is launched only if neither holds
            // nor a rationale was shown before. Example: denied, Android asks for no rationale,
            // rationale shown before gives onShowRationale with hasReachedSystemRequestLimit =
            // true.
            when {
              context.isPermissionGranted(permission) -> viewModel.onPermissionRequestResult(true)
              shouldShowRequestPermissionRationale -> {
                viewModel.onShowRationale(permission, hasReachedSystemRequestLimit = false)
              }
              effect.hasShownRationalBefore ->
                viewModel.onShowRationale(permission, hasReachedSystemRequestLimit = true)
              else -> systemPermissionRequest.launch(permission)
            }
          } else {
            when {
              context.isBatteryOptimizationDisabled() -> viewModel.onPermissionRequestResult(true)
              else -> {
                viewModel.setReturningFromRequestActivity(permission)
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                  data = Uri.parse("package:${context.packageName}")
                }
                batteryOptimizationPermissionRequest.launch(intent)
              }
            }
          }
        }

        is PermissionRequestViewEffect.OpenAppPermissionSettings -> {
          val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
          )
          // Started directly, not through a launcher, so no result comes back to the view model
          // from this screen.
          context.startActivity(intent, null)
        }

        is PermissionRequestViewEffect.LaunchSystemPermissionRequest -> {
          systemPermissionRequest.launch(effect.permission)
        }
      }
    }
  }

  BaseView(
    viewModel = viewModel,
    navController = navController,
    onViewEffect = handleEffect,
    testTag = "permission_request_dialog",
  ) {
    PermissionRequestContent(it)
  }
}

private fun Context.isPermissionGranted(permission: String): Boolean {
  val systemPermission = ContextCompat.checkSelfPermission(this, permission)
  val isSystemPermissionGranted = systemPermission == PackageManager.PERMISSION_GRANTED
  // Background location counts as granted only together with fine location: background granted but
  // fine denied yields false.
  return if (permission == ACCESS_BACKGROUND_LOCATION) {
    val systemLocation = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
    val isSystemLocationGranted = systemLocation == PackageManager.PERMISSION_GRANTED
    isSystemPermissionGranted && isSystemLocationGranted
  } else {
    isSystemPermissionGranted
  }
}

private fun Context.isBatteryOptimizationDisabled() =
  (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)

/**
 * Returns false when the context is not an Activity, because the safe cast gives null and null ==
 * true is false.
 */
@SuppressLint("ContextCastToActivity")
fun shouldShowRequestPermissionRationale(context: Context, permission: String) =
  (context as? Activity)?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, permission) } == true
