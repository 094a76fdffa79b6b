/*
 * Chooses the dialog body for the review prompt's current step, and hands the feedback text field
 * only to the feedback step's content.
 */
package midanix.ridemeter.screens.reviewprompt

import androidx.compose.runtime.Composable

internal object ComposableSingletonsReviewPromptDialog {
    val lambda: @Composable (ReviewPromptUiState) -> Unit = { uiState ->
        when (uiState.reviewStep) {
            ReviewPromptStep.SATISFACTION_CHECK -> SatisfactionCheckContent()
            ReviewPromptStep.RATE_PROMPT -> RatePromptContent()
            // Only this step reads state beyond the step itself.
            ReviewPromptStep.FEEDBACK -> FeedbackContent(uiState.feedbackTextField)
        }
    }
}
