/*
 * Tests the round trip between PermissionRequestRepository.requestPermission, which suspends until
 * the request is answered, and PermissionRequestViewModel, which plays the dialog's part by
 * emitting view effects and taking the user's answers. Each test starts a request on a background
 * scope and reads the next effect. It then answers through the view model's handlers or the dialog
 * buttons in uiState, and checks what the suspended request returns.
 */
package midanix.ridemeter.account

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.PermissionRequestRepository
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.permissions.PermissionRequestViewEffect
import midanix.ridemeter.screens.permissions.PermissionRequestViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A permission request through the global permission dialog's view model. */
@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {
    @After fun finishMainWork() = drainMainLooper()

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the singletons
     * exist before repository and vm are created.
     */
    init { initAccountSingletons() }

    private val repository = PermissionRequestRepository.getInstance()
    private val vm = PermissionRequestViewModel()
    /**
     * Dispatchers.Default keeps the suspended requests and effect collection off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Starts collecting on the scope, goes through idleUntil until the collector has its first
     * effect, and returns that effect.
     */
    private fun nextEffect(): BaseViewEffect {
        var effect: BaseViewEffect? = null
        val job = scope.async { vm.viewEffects.first() }
        idleUntil { job.isCompleted }
        effect = runBlocking { job.await() }
        return effect!!
    }

    @Test
    fun grantingTheSystemPromptAnswersTheRequest() {
        // The request stays suspended until the view model reports an answer, so it runs as an
        // async job.
        val result = scope.async { repository.requestPermission(POST_NOTIFICATIONS) }
        val effect = nextEffect() as PermissionRequestViewEffect.RequestPermissions
        assertEquals(POST_NOTIFICATIONS, effect.permission)

        // The dialog launched the system prompt and the user allowed it.
        vm.onPermissionRequestResult(true)
        idleUntil { result.isCompleted }
        assertEquals(PermissionResultState.GRANTED, runBlocking { result.await() })
        // Answering the request also hides the dialog.
        assertFalse(vm.uiState.value.isVisible)
    }

    @Test
    fun dismissingTheRationaleDeniesAndIsRemembered() {
        val result = scope.async { repository.requestPermission(ACCESS_BACKGROUND_LOCATION) }
        // The RequestPermissions effect is taken off the stream without being checked.
        nextEffect()

        // With the system limit not reached, the rationale dialog shows a title, text and a
        // dismiss button tagged for background location.
        vm.onShowRationale(ACCESS_BACKGROUND_LOCATION, hasReachedSystemRequestLimit = false)
        val shown = vm.uiState.value
        assertTrue(shown.isVisible)
        assertNotNull(shown.dialogTitle)
        assertNotNull(shown.rationaleText)
        assertEquals("background_location_permission_dismiss", shown.dialogDismissButton?.testTag)

        shown.dialogDismissButton!!.onClick!!()
        idleUntil { result.isCompleted }
        assertEquals(PermissionResultState.DENIED, runBlocking { result.await() })
        assertFalse(vm.uiState.value.isVisible)
        // The repository now records that the rationale was shown for this permission.
        assertTrue(repository.getHasShownRationalAtLeastOnceFor(ACCESS_BACKGROUND_LOCATION))
    }

    @Test
    fun confirmingTheRationaleAfterTheSystemLimitOpensAppSettings() {
        // The request's result is not awaited; only the effect from the confirm button matters
        // here.
        scope.async { repository.requestPermission(POST_NOTIFICATIONS) }
        nextEffect()
        // With the system request limit reached, confirming the rationale yields
        // OpenAppPermissionSettings instead of another system prompt.
        vm.onShowRationale(POST_NOTIFICATIONS, hasReachedSystemRequestLimit = true)
        vm.uiState.value.dialogConfirmButton!!.onClick!!()
        assertEquals(PermissionRequestViewEffect.OpenAppPermissionSettings, nextEffect())
    }
}
