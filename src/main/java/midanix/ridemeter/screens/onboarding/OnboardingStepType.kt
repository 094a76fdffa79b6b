/*
 * Broad categories that stepType assigns to each onboarding step.
 */
package midanix.ridemeter.screens.onboarding

enum class OnboardingStepType {
    INITIAL,
    QUIZ,
    VALUE_PROP,
    PERMISSION,
    PAYWALL
}
