package midanix.ridemeter.screens.reviewprompt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.repository.ReviewPromptRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * ViewModel for the Review Prompt dialog.
 *
 * This ViewModel manages the logic for the review prompt, including its visibility
 * and the different steps involved (satisfaction check, feedback, rate prompt).
 * It uses [ReviewPromptRepository] to determine if the prompt should be displayed
 * and to persist review states.
 *
 * @param reviewPromptRepository The repository for managing review prompt data.
 */
class ReviewPromptViewModel(
    private val reviewPromptRepository: ReviewPromptRepository = ReviewPromptRepository.getInstance(),
) : BaseViewModel<ReviewPromptUiState>(initialState = ReviewPromptUiState()) {

    override val testTag: String = "review_prompt_dialog"

    /**
     * Kept in step with uiState.currentStep by each setup function. onDismissClicked reads this
     * field, not the state.
     */
    private var currentStep: ReviewPromptStep = ReviewPromptStep.SATISFACTION_CHECK

    init {
        // Fills in the title and buttons up front so the state is complete before the flow's first
        // emission.
        setupSatisfactionStep()

        reviewPromptRepository.isVisible
            .onEach { isVisible ->
                android.util.Log.d("ReviewPromptViewModel", "isVisible flow emitted: $isVisible, currentState.isVisible: ${currentState.isVisible}")
                // Resets to the first step only on a hidden-to-visible change, so a re-shown
                // prompt starts over while repeated true emissions leave a step in progress alone.
                // This must run before isVisible is updated below, because the check reads the old
                // value.
                if (isVisible && !currentState.isVisible) {
                    android.util.Log.d("ReviewPromptViewModel", "Calling setupSatisfactionStep from isVisible flow")
                    setupSatisfactionStep()
                }
                // The repository flow is the only place that sets isVisible. The hide calls
                // elsewhere take effect only when this flow emits false.
                updateUiState { it.copy(isVisible = isVisible) }
            }
            .launchIn(viewModelScope)
    }

    override fun onBackNavigation() {
        // Back navigation hides the review prompt
        viewModelScope.launch {
            // Hides the prompt through the repository. The dialog closes once isVisible emits
            // false.
            reviewPromptRepository.hideReviewPrompt()
        }
    }

    /**
     * Handles a dismiss/cancel action.
     * The behavior of this action depends on the [currentStep] of the prompt.
     */
    private fun onDismissClicked() {
        // Every firstButton click comes here, so "No", "Cancel" and "Later" share one handler
        // whose meaning depends on the step.
        when (currentStep) {
            ReviewPromptStep.SATISFACTION_CHECK -> {
                // For the "Are you enjoying the meter?" step, "No" leads to feedback
                setupFeedbackStep()
            }
            ReviewPromptStep.FEEDBACK -> {
                // For the feedback step, "Cancel" dismisses the whole prompt
                onFeedbackCancelClicked()
            }
            ReviewPromptStep.RATE_PROMPT -> {
                // For the "Thanks for using" step, "Later" dismisses the prompt
                onLaterClicked()
            }
        }
    }

    /**
     * Configures the UI state for the first step of the prompt: "Are you enjoying the meter?".
     */
    private fun setupSatisfactionStep() {
        currentStep = ReviewPromptStep.SATISFACTION_CHECK

        updateUiState {
            it.copy(
                dialogTitle = StringWrapper.fromResource(R.string.enjoying_meter),
                dialogDismissButton = TextButtonState(
                    testTag = "satisfaction_no_button",
                    text = StringWrapper.fromResource(R.string.no),
                    onClick = { onDismissClicked() },
                ),
                dialogConfirmButton = ButtonState(
                    testTag = "satisfaction_yes_button",
                    text = StringWrapper.fromResource(R.string.yes),
                    onClick = { onSatisfactionYesClicked() },
                ),
                reviewStep = ReviewPromptStep.SATISFACTION_CHECK,
            )
        }
    }

    /**
     * Handles the click on the "Yes" button in the satisfaction check step.
     * Proceeds to the rate prompt step.
     */
    private fun onSatisfactionYesClicked() {
        setupRateStep()
    }

    /**
     * Configures the UI state for the "Rate now or Later" step.
     */
    private fun setupRateStep() {
        currentStep = ReviewPromptStep.RATE_PROMPT

        updateUiState {
            it.copy(
                dialogTitle = StringWrapper.fromResource(R.string.thank_you_for_using_meter),
                dialogDismissButton = TextButtonState(
                    testTag = "review_later_button",
                    text = StringWrapper.fromResource(R.string.later),
                    onClick = { onDismissClicked() },
                ),
                dialogConfirmButton = ButtonState(
                    testTag = "review_rate_now_button",
                    text = StringWrapper.fromResource(R.string.rate_now),
                    onClick = { onRateNowClicked() },
                ),
                reviewStep = ReviewPromptStep.RATE_PROMPT,
            )
        }
    }

    /**
     * Handles the "Rate Now" action.
     * Emits an effect to launch the in-app review and marks the review as completed in the repository.
     */
    private fun onRateNowClicked() {
        // The effect is sent at once, without waiting for the repository write in the coroutine
        // below.
        sendViewEffect(ReviewPromptViewEffect.LaunchInAppReview)
        viewModelScope.launch {
            reviewPromptRepository.onReviewCompleted()
        }
    }

    /**
     * Handles the "Later" action.
     * Hides the review prompt through the repository.
     */
    private fun onLaterClicked() {
        viewModelScope.launch {
            reviewPromptRepository.hideReviewPrompt()
        }
    }

    /**
     * Configures the UI state for the feedback collection step.
     */
    private fun setupFeedbackStep() {
        android.util.Log.d("ReviewPromptViewModel", "setupFeedbackStep called")
        // Each entry into this step builds a new text field with an empty value, which drops any
        // earlier text.
        currentStep = ReviewPromptStep.FEEDBACK

        updateUiState {
            it.copy(
                dialogTitle = StringWrapper.fromResource(R.string.we_re_sorry),
                dialogDismissButton = TextButtonState(
                    testTag = "feedback_cancel_button",
                    text = StringWrapper.fromResource(R.string.cancel),
                    onClick = { onDismissClicked() },
                ),
                dialogConfirmButton = ButtonState(
                    testTag = "feedback_send_button",
                    text = StringWrapper.fromResource(R.string.send_feedback),
                    onClick = { onFeedbackSendClicked() },
                ),
                reviewStep = ReviewPromptStep.FEEDBACK,
                feedbackTextField = TextFieldState.create(
                    testTag = "feedback_text_field",
                    value = "",
                    onValueChange = { newText -> onFeedbackTextChange(newText) },
                    label = StringWrapper.fromResource(R.string.tell_us_how_we_can_improve),
                    placeholder = StringWrapper.fromResource(R.string.tell_us_how_we_can_improve),
                ),
            )
        }
    }

    /**
     * Handles the "Cancel" action in the feedback step.
     * Hides the review prompt through the repository.
     */
    private fun onFeedbackCancelClicked() {
        android.util.Log.d("ReviewPromptViewModel", "onFeedbackCancelClicked called")
        viewModelScope.launch {
            reviewPromptRepository.hideReviewPrompt()
        }
    }

    /**
     * Handles the "Send Feedback" action.
     * Emits an effect with the feedback text and hides the review prompt.
     */
    private fun onFeedbackSendClicked() {
        // Falls back to an empty string when no text field exists, so SubmitFeedback is always
        // sent, even with blank text.
        val feedbackText = currentState.feedbackTextField?.value ?: ""
        sendViewEffect(ReviewPromptViewEffect.SubmitFeedback(feedbackText))
        viewModelScope.launch {
            reviewPromptRepository.hideReviewPrompt()
        }
    }

    /**
     * Handles text changes in the feedback text field.
     * @param newText The new text entered by the user.
     */
    private fun onFeedbackTextChange(newText: String) {
        // When feedbackTextField is null, as before the feedback step, the safe call leaves it
        // null and the typed text is dropped.
        updateUiState {
            it.copy(
                feedbackTextField = it.feedbackTextField?.copy(
                    value = newText
                )
            )
        }
    }

    /**
     * Factory for creating instances of [ReviewPromptViewModel].
     */
    class Factory : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because every request gets a ReviewPromptViewModel with the
         * default repository, whatever modelClass is.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ReviewPromptViewModel() as T
    }
}
