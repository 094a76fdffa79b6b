/*
 * Provides activity helpers for background location. If the permission is not granted, the first
 * call shows an explanation dialog that requests it, and later calls, once PermissionConstants
 * records a request, show a dialog that opens this app's system settings instead. The flag is kept
 * in memory only, so after a process restart the explanation dialog appears first again. Both
 * dialogs have just a positive button and cannot be cancelled.
 */
@file:JvmName("PermissionsFragmentKt")

package midanix.ridemeter.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import midanix.ridemeter.R

fun FragmentActivity.checkBackgroundLocationPermissionAPI29(backgroundLocationRequestCode: Int) {
    if (checkSinglePermission(ACCESS_BACKGROUND_LOCATION)) {
        return
    }
    if (PermissionConstants.hasRequestedBackgroundLocation) {
        launchBackgroundLocationSettingsDialog()
    } else {
        launchPermissionsDialog(backgroundLocationRequestCode)
    }
}

@TargetApi(29)
private fun FragmentActivity.launchPermissionsDialog(backgroundLocationRequestCode: Int) {
    AlertDialog.Builder(this)
        .setTitle(R.string.background_location_permission_title)
        .setMessage(R.string.background_location_permission_message)
        .setPositiveButton(R.string.ok) { _, _ ->
            PermissionConstants.hasRequestedBackgroundLocation = true
            // Activity.requestPermissions, so the result reaches this activity with the given
            // code.
            requestPermissions(
                arrayOf(ACCESS_BACKGROUND_LOCATION),
                backgroundLocationRequestCode
            )
        }
        .setCancelable(false)
        .create()
        .show()
}

@TargetApi(29)
fun FragmentActivity.launchBackgroundLocationSettingsDialog() {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.background_location_permission))
        .setMessage(getString(R.string.background_location_permissions_dialog_message))
        .setPositiveButton(getString(R.string.settings)) { _, _ ->
            PermissionConstants.hasRequestedBackgroundLocation = true
            launchMeterSettings()
        }
        .setCancelable(false)
        .create()
        .show()
}

fun FragmentActivity.launchMeterSettings() {
    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The package: URI makes the details screen open for this app.
    intent.data = Uri.parse("package:" + this.packageName)
    this.startActivity(intent)
}

fun Context.checkSinglePermission(permission: String): Boolean {
    // Returns true only for PERMISSION_GRANTED.
    return ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}
