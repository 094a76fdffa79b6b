package midanix.ridemeter.screens.reviewprompt

/** The steps of the in-app review prompt, in the order the dialog shows them. */
enum class ReviewPromptStep {
    SATISFACTION_CHECK,
    RATE_PROMPT,
    FEEDBACK,
}
