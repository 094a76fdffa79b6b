/*
 * Drives OnboardingViewModel through the survey by calling its event handlers and reading uiState,
 * as the onboarding screen would. Each view model is built by its Factory at a chosen step, and
 * every change is awaited through idleUntil because the state updates arrive asynchronously. The
 * tests cover how each kind of question enables Continue: single choice, multiple choice and free
 * text. They also check that answers are kept per step in quizSelections, that back returns to the
 * welcome step, and that a phone sign-up ends on custom plan results built from saved answers.
 */
package midanix.ridemeter.account

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.onboarding.OnboardingStep
import midanix.ridemeter.screens.onboarding.OnboardingViewModel
import midanix.ridemeter.screens.onboarding.QuizSelection
import midanix.ridemeter.screens.onboarding.config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onboarding survey steps, one answer at a time. */
@RunWith(RobolectricTestRunner::class)
class OnboardingSurveyTest {
    @After fun finishMainWork() = drainMainLooper()

    /**
     * Creating the view model starts it loading. The helper returns only after uiState reports the
     * requested step, so no test acts on the initial state.
     */
    private fun viewModelAt(step: OnboardingStep) =
        OnboardingViewModel.Factory(step).create(OnboardingViewModel::class.java).also { vm ->
            idleUntil { vm.uiState.value.currentStep == step }
        }

    @Test
    fun answersTheSurveyQuestionsInOrder() {
        val vm = viewModelAt(OnboardingStep.QUIZ_DRIVING_SETUP)
        // This is a lambda, so each call reads the current uiState value rather than a snapshot.
        val state = { vm.uiState.value }
        assertFalse(state().canContinue)

        // Options are picked by value from the step's config, so the test does not depend on their
        // order.
        vm.onQuizOptionSelected(OnboardingStep.QUIZ_DRIVING_SETUP.config.enhancedQuizOptions.first { it.value == "independent" })
        idleUntil { state().canContinue }
        vm.onNextStep()
        idleUntil { state().currentStep == OnboardingStep.QUIZ_RIDES_PER_WEEK }
        // Moving on resets canContinue, because the new step has no answer yet.
        assertFalse(state().canContinue)
        // Only the vehicle-type question carries a description; this one shows none.
        assertEquals(StringWrapper.Direct(""), state().stepDescription)

        vm.onQuizOptionSelected(OnboardingStep.QUIZ_RIDES_PER_WEEK.config.enhancedQuizOptions.first { it.value == "31_60" })
        idleUntil { state().canContinue }
        vm.onNextStep()
        idleUntil { state().currentStep == OnboardingStep.QUIZ_RIDER_SOURCE }

        // Both answers stay in quizSelections, keyed by step, after the survey has moved past
        // them.
        assertEquals(QuizSelection.SingleSelect("independent"), state().quizSelections[OnboardingStep.QUIZ_DRIVING_SETUP])
        assertEquals(QuizSelection.SingleSelect("31_60"), state().quizSelections[OnboardingStep.QUIZ_RIDES_PER_WEEK])
        assertTrue(state().isProgressIndicatorVisible)
    }

    @Test
    fun aMultipleChoiceAnswerTogglesEachOption() {
        val vm = viewModelAt(OnboardingStep.QUIZ_RIDER_SOURCE)
        val options = OnboardingStep.QUIZ_RIDER_SOURCE.config.enhancedQuizOptions
        // Selecting two options of this multiple-choice step adds both. Selecting the first one
        // again removes it, leaving only options[1]'s value, and Continue stays enabled with one
        // option left.
        vm.onQuizOptionSelected(options[0])
        vm.onQuizOptionSelected(options[1])
        idleUntil { (vm.uiState.value.quizSelections[OnboardingStep.QUIZ_RIDER_SOURCE] as? QuizSelection.MultipleSelect)?.selectedValues?.size == 2 }
        vm.onQuizOptionSelected(options[0])
        idleUntil {
            (vm.uiState.value.quizSelections[OnboardingStep.QUIZ_RIDER_SOURCE] as? QuizSelection.MultipleSelect)?.selectedValues == setOf(options[1].value)
        }
        assertTrue(vm.uiState.value.canContinue)
    }

    @Test
    fun weeklyEarningsTakeTheFirstNumberTyped() {
        val vm = viewModelAt(OnboardingStep.QUIZ_WEEKLY_EARNINGS)
        // Free text holding a number followed by words enables Continue, and the formatted
        // earnings keep 1,500 with its grouping comma. Whitespace alone disables Continue again.
        vm.onQuizTextChanged("1,500 a week")
        idleUntil { vm.uiState.value.canContinue }
        assertTrue(vm.uiState.value.formattedWeeklyEarnings.contains("1,500"))
        vm.onQuizTextChanged("  ")
        idleUntil { !vm.uiState.value.canContinue }
    }

    @Test
    fun backFromTheFirstQuestionReturnsToWelcome() {
        val vm = viewModelAt(OnboardingStep.QUIZ_DRIVING_SETUP)
        // Back from the first survey question goes to WELCOME, where the progress indicator hides
        // and the sign-in text shows.
        vm.onBackNavigation()
        idleUntil { vm.uiState.value.currentStep == OnboardingStep.WELCOME }
        assertFalse(vm.uiState.value.isProgressIndicatorVisible)
        assertTrue(vm.uiState.value.isSignInTextVisible)
    }

    @Test
    fun aDriverWhoSignsUpByPhoneGetsTheCustomPlanBuiltFromTheAnswers() {
        // The account singletons are set up before their repositories are used. Signing out and
        // clearing the profile then start the run from a signed-out driver.
        initAccountSingletons()
        runBlocking {
            SupabaseRealtimeRepository.getInstance().signOut()
            ProfileRepository.getInstance().updateCurrentSignedInUser(null)
            // The driver left after the survey; the app restores the saved answers at the last saved step.
            DataStoreRepository.getInstance().setOnboardingQuizSelections(
                mapOf(
                    OnboardingStep.QUIZ_DRIVING_SETUP to QuizSelection.SingleSelect("independent"),
                    OnboardingStep.QUIZ_RIDES_PER_WEEK to QuizSelection.SingleSelect("31_60"),
                ),
            )
            DataStoreRepository.getInstance().setOnboardingCurrentStep(OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION)
        }
        // A null step lets the view model restore the step saved above instead of starting at a
        // fixed one.
        val vm = OnboardingViewModel.Factory(null).create(OnboardingViewModel::class.java)
        val state = { vm.uiState.value }
        idleUntil { state().currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION }
        vm.onNextStep()
        idleUntil { state().currentStep == OnboardingStep.PHONE_NUMBER_INPUT }

        // A random four-digit suffix gives each run its own phone number, e.g. +12015554321.
        val phone = "+1201555" + (1000..9999).random()
        vm.onValidPhoneInput(phone)
        vm.onNextStep()
        idleUntil { state().currentStep == OnboardingStep.PHONE_VERIFICATION }
        // The one-time code is read back through loggedOneTimeCode for this number, not typed by a
        // person.
        vm.onValidOtpInput(loggedOneTimeCode(phone))
        vm.onNextStep()
        idleUntil { state().currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING }
        // What the app's session collector does once signed in: load the driver's profile.
        runBlocking { ProfileRepository.getInstance().getProfile() }

        idleUntil { state().currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS }
        // The two saved answers are expected to yield exactly one generated fare.
        assertEquals(1, state().generatedFares.size)
    }
}
