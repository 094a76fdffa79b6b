/*
 * Coordinates runtime permission requests between suspending callers and the UI that shows the
 * system prompts, through one shared StateFlow holding the current request. requestPermission or
 * checkPermission publishes a PENDING entry and suspends. An observer of pendingPermissionResult
 * then performs the prompt or check and reports back through onPermissionResult, which resumes the
 * caller with GRANTED or DENIED. A separate flow flags when all required permissions are granted,
 * and SharedPreferences remember per permission whether a rationale was shown. initialize must run
 * before getInstance.
 */
package midanix.ridemeter.repository

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import midanix.ridemeter.common.util.PermissionUtils

class PermissionRequestRepository(context: Context) {

    /**
     * Holds at most one request at a time; a new request replaces whatever was there, and null
     * means nothing is outstanding.
     */
    private val _pendingPermissionResult = MutableStateFlow<PermissionResult?>(null)
    val pendingPermissionResult: StateFlow<PermissionResult?> = _pendingPermissionResult.asStateFlow()

    /**
     * Only ever moves from false to true inside this class, through notifyAllPermissionsGranted or
     * onResume.
     */
    private val _allPermissionsGranted = MutableStateFlow(false)
    val allPermissionsGranted: StateFlow<Boolean> = _allPermissionsGranted.asStateFlow()

    private val permissionRequestSharedPreferences: SharedPreferences =
        context.getSharedPreferences("permission_request_shared_preferences", Context.MODE_PRIVATE)

    fun clearPendingPermissionRequests() {
        _pendingPermissionResult.value = null
    }

    /**
     * The key includes the permission string, so each permission keeps its own flag. apply saves
     * the change asynchronously.
     */
    fun setHasShownRationalAtLeastOnceFor(permission: String, hasShown: Boolean) {
        val editor = permissionRequestSharedPreferences.edit()
        editor.putBoolean("has_shown_rational_at_least_once_for_$permission", hasShown)
        editor.apply()
    }

    fun notifyAllPermissionsGranted() {
        _allPermissionsGranted.value = true
    }

    fun onResume(context: Context) {
        // Rechecks the required set on every resume, so permissions granted outside the app still
        // raise the flag.
        if (PermissionUtils.areAllRequiredPermissionsGranted(context) && !_allPermissionsGranted.value) {
            notifyAllPermissionsGranted()
        }
    }

    suspend fun requestPermission(permission: String): PermissionResultState? {
        return getPermissionResult(permission, PermissionResultType.REQUEST)
    }

    suspend fun checkPermission(permission: String): PermissionResultState? {
        return getPermissionResult(permission, PermissionResultType.CHECK)
    }

    /**
     * Example: requestPermission("CAMERA") stores (CAMERA, REQUEST, PENDING) and suspends.
     * onPermissionResult("CAMERA", REQUEST, true) then replaces it with GRANTED, the predicate
     * matches, and GRANTED is returned. A CHECK result for CAMERA would not match, so this caller
     * would keep waiting.
     */
    private suspend fun getPermissionResult(permission: String, type: PermissionResultType): PermissionResultState? {
        // Set the pending request
        _pendingPermissionResult.value = PermissionResult(
            permission = permission,
            resultType = type,
            state = PermissionResultState.PENDING
        )

        // Wait for a final result for this request
        return pendingPermissionResult.first { result ->
            result != null &&
                result.permission == permission &&
                result.resultType == type &&
                result.state != PermissionResultState.PENDING
        }?.state
    }

    /**
     * Both permission and type are compared against the single stored entry. A late result for a
     * request that another request has already replaced is therefore dropped.
     */
    fun onPermissionResult(permission: String?, type: PermissionResultType, isGranted: Boolean) {
        // Ensure this result corresponds to what the repository is currently awaiting
        val currentPending = _pendingPermissionResult.value

        // A result that doesn't match leaves the pending entry as it is, so the waiter keeps
        // waiting for its own result.
        val resultToEmit: PermissionResult? =
            if (permission == null || currentPending?.permission != permission || currentPending.resultType != type) {
                // No matching request or permission is null
                currentPending
            } else {
                // Matching request found, emit the final result
                PermissionResult(
                    permission = permission,
                    resultType = type,
                    state = if (isGranted) PermissionResultState.GRANTED else PermissionResultState.DENIED
                )
            }
        _pendingPermissionResult.value = resultToEmit
    }

    /**
     * Returns false for a permission that was never recorded.
     */
    fun getHasShownRationalAtLeastOnceFor(permission: String): Boolean {
        return permissionRequestSharedPreferences.getBoolean("has_shown_rational_at_least_once_for_$permission", false)
    }

    companion object {
        private var INSTANCE: PermissionRequestRepository? = null

        /**
         * Only the first call builds the instance; later calls, even with another context, change
         * nothing.
         */
        fun initialize(context: Context) {
            if (INSTANCE == null) {
                INSTANCE = PermissionRequestRepository(context)
            }
        }

        /**
         * Throws IllegalStateException if initialize has not run yet.
         */
        fun getInstance(): PermissionRequestRepository =
            INSTANCE ?: throw IllegalStateException(
                "PermissionRequestRepository must be initialized before use. Call initialize(context) first."
            )
    }
}
