package midanix.ridemeter.screens.onboarding

/**
 * Represents a distinct step or screen in the onboarding flow.
 */
enum class OnboardingStep {
    // Initial welcome
    WELCOME,

    // Quiz questions
    QUIZ_DRIVING_SETUP,
    /**
     * Declaration order sets each constant's ordinal and its position in entries(), so inserting
     * or moving a step shifts every later one.
     */
    QUIZ_RIDES_PER_WEEK,
    QUIZ_RIDER_SOURCE,
    QUIZ_WEEKLY_EARNINGS,
    VALUE_PROP_REALISTIC_EARNINGS,
    VALUE_PROP_COMMISSION_COMPARISON,
    QUIZ_BUSINESS_CHALLENGES,
    QUIZ_TRIP_TYPE,
    QUIZ_PAYMENT_METHOD,
    QUIZ_VEHICLE_TYPE,

    // Thank You Screen
    VALUE_PROP_THANK_YOU,

    // Rating Request
    VALUE_PROP_RATING_REQUEST,

    // Notification Permission
    PERMISSION_NOTIFICATIONS,

    // Custom Plan Generation
    VALUE_PROP_CUSTOM_PLAN_GENERATION, // Intro to plan generation
    VALUE_PROP_CUSTOM_PLAN_LOADING,    // Loading screen
    VALUE_PROP_CUSTOM_PLAN_RESULTS,    // Plan results

    // Paywall
    PAYWALL,

    // Phone Verification
    PHONE_NUMBER_INPUT,
    PHONE_VERIFICATION
}
