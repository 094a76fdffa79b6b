/*
 * Steps through ReviewPromptViewModel's dialog by pressing the confirm and dismiss buttons it
 * exposes in uiState. A yes at the satisfaction check leads to the rate prompt, and confirming
 * that hides the prompt in ReviewPromptRepository. A no leads to a feedback field. The last two
 * tests call maybeShowReviewPrompt for one screen transition. With no transitions in remote config
 * nothing shows. With that transition enabled, the prompt shows once and not again after the
 * driver has gone through the rating.
 */
package midanix.ridemeter.account

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.ReviewPromptRepository
import midanix.ridemeter.screens.reviewprompt.ReviewPromptStep
import midanix.ridemeter.screens.reviewprompt.ReviewPromptViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The in-app review prompt's steps. */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    @After fun finishMainWork() = drainMainLooper()

    init { initAccountSingletons() }

    @Test
    fun aHappyDriverMovesOnToTheRatePrompt() {
        val vm = ReviewPromptViewModel()
        // A new view model starts at the satisfaction check, where the confirm button is the yes
        // answer.
        assertEquals(ReviewPromptStep.SATISFACTION_CHECK, vm.uiState.value.reviewStep)
        assertEquals("satisfaction_yes_button", vm.uiState.value.dialogConfirmButton?.testTag)
        vm.uiState.value.dialogConfirmButton!!.onClick!!()
        assertEquals(ReviewPromptStep.RATE_PROMPT, vm.uiState.value.reviewStep)
        assertEquals("review_rate_now_button", vm.uiState.value.dialogConfirmButton?.testTag)
        vm.uiState.value.dialogConfirmButton!!.onClick!!()
        idleUntil { !ReviewPromptRepository.getInstance().isVisible.value }
    }

    @Test
    fun anUnhappyDriverGetsTheFeedbackField() {
        val vm = ReviewPromptViewModel()
        // At the satisfaction check the dismiss button is the no answer.
        vm.uiState.value.dialogDismissButton!!.onClick!!()
        assertEquals(ReviewPromptStep.FEEDBACK, vm.uiState.value.reviewStep)
        val field = vm.uiState.value.feedbackTextField
        assertNotNull(field)
        // Typing goes through the field's own onValueChange, and the text comes back in the next
        // uiState.
        field!!.onValueChange("Too many taps")
        assertEquals("Too many taps", vm.uiState.value.feedbackTextField?.value)
    }

    @Test
    fun withoutConfiguredTransitionsThePromptNeverShows() {
        val vm = ReviewPromptViewModel()
        runBlocking { ReviewPromptRepository.getInstance().maybeShowReviewPrompt("Screen.StartRide", "TripOptionsScreenRoute") }
        idleUntil { true }
        assertFalse(vm.uiState.value.isVisible)
    }

    @Test
    fun aDriverWhoHasReviewedIsNotPromptedAgain() {
        val prompts = ReviewPromptRepository.getInstance()
        val show = { runBlocking { prompts.maybeShowReviewPrompt("Screen.StartRide", "TripOptionsScreenRoute") } }
        runBlocking {
            // The override's JSON turns on a StartRide->TripOptions transition, which the two
            // screen names in show are expected to match. Resetting the completion flag lets the
            // prompt show the first time.
            RemoteConfigRepository.getInstance().updateRemoteConfigOverride("android_review_prompt_transitions", """{"StartRide->TripOptions": true}""")
            DataStoreRepository.getInstance().setHasCompletedReviewFlow(false)
        }
        val vm = ReviewPromptViewModel()
        try {
            show()
            idleUntil { vm.uiState.value.isVisible && vm.uiState.value.reviewStep == ReviewPromptStep.SATISFACTION_CHECK }
            // This is the yes at the satisfaction check; the next press confirms the rate prompt.
            vm.uiState.value.dialogConfirmButton!!.onClick!!()
            vm.uiState.value.dialogConfirmButton!!.onClick!!() // "Rate now"
            idleUntil { !prompts.isVisible.value }
            // A second request for the same transition, after the flow is completed, leaves the
            // prompt hidden.
            show()
            assertFalse(prompts.isVisible.value)
        } finally {
            // The override is cleared in finally so that a failed assertion does not leave the
            // transition enabled for later tests.
            runBlocking { RemoteConfigRepository.getInstance().updateRemoteConfigOverride("android_review_prompt_transitions", null) }
        }
    }
}
