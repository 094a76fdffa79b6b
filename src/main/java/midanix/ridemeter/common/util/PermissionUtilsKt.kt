/*
 * Reports whether this context currently holds the given permission, by comparing the
 * ContextCompat result with PERMISSION_GRANTED.
 */
@file:JvmName("PermissionUtilsKt")

package midanix.ridemeter.common.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.checkSinglePermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        this, permission
    ) == PackageManager.PERMISSION_GRANTED
}
