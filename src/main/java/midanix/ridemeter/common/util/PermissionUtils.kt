/*
 * Builds the list of permissions the app needs, which grows with the API level, and checks whether
 * the app holds all of them. getRequiredPermissions adds a custom battery-optimization entry to
 * the location list. areAllRequiredPermissionsGranted walks that combined list, answers the
 * battery entry through PowerManager and checks every other entry with checkSinglePermission.
 */
package midanix.ridemeter.common.util

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.PowerManager

object PermissionUtils {

    /**
     * Get list of location permissions required by the app
     */
    fun getRequiredPermissionsForLocation(): List<String> {
        val permissions =
            mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

        // Background location became a separate permission in API 29 (Q), so below that it is left
        // out of the list and never checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        // Foreground service type permissions required on API 34+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        }
        return permissions
    }

    fun getRequiredPermissions(): List<String> {
        return getRequiredPermissionsForLocation() + "midanix.ridemeter.permission.BATTERY_OPTIMIZATION"
    }

    /**
     * Check if all required permissions are granted
     */
    fun areAllRequiredPermissionsGranted(context: Context): Boolean {
        return getRequiredPermissions().all { permission ->
            if (permission == "midanix.ridemeter.permission.BATTERY_OPTIMIZATION") {
                // This entry is not a real permission: it passes when the system exempts this
                // package from battery optimizations.
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(context.packageName)
            } else if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                // Background location only counts together with fine location.
                val bg = context.checkSinglePermission(permission)
                val fine = context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                bg && fine
            } else {
                context.checkSinglePermission(permission)
            }
        }
    }
}
