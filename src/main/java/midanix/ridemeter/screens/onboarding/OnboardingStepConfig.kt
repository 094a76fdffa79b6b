package midanix.ridemeter.screens.onboarding

import androidx.annotation.StringRes

/**
 * Configuration for each onboarding step/screen.
 * This bundles all string resources, options, and settings needed for each step.
 */
data class OnboardingStepConfig(
    /** The enum value identifying this step */
    val stepType: OnboardingStepType,
    
    /** String resource ID for the main heading/prompt */
    @StringRes val mainPromptStringRes: Int,
    
    /** Optional string resource ID for additional description or dynamic content prefix */
    @StringRes val descriptionStringRes: Int? = null,
    
    /** Optional input type for quiz questions */
    val quizInputType: QuizInputType? = null,
    
    /** Legacy quiz option labels. */
    val quizOptions: List<String> = emptyList(),

    /** List of enhanced quiz options with data. */
    val enhancedQuizOptions: List<QuizOption> = emptyList()
)
