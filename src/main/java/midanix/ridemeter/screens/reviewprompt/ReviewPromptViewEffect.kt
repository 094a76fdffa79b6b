/*
 * One-off actions the review prompt emits: submitting feedback with an initial message, or
 * launching in-app review.
 */
package midanix.ridemeter.screens.reviewprompt

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class ReviewPromptViewEffect : BaseViewEffect() {
    data class SubmitFeedback(val initialMessage: String) : ReviewPromptViewEffect()

    data object LaunchInAppReview : ReviewPromptViewEffect()
}
