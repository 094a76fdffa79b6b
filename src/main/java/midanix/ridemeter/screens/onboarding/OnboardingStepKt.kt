/*
 * Maps each OnboardingStep value to the data a screen needs to show it: a step category, title and
 * optional description string resources, a quiz input kind, a list of selectable options and an
 * analytics event name. Every mapping is an extension getter with no backing field, so each read
 * re-runs its when expression and builds fresh values. The config getter gathers five of these
 * into one OnboardingStepConfig, and getStepConfig exposes that as a plain function. The analytics
 * name is not part of the config and is read separately.
 */
package midanix.ridemeter.screens.onboarding

import androidx.annotation.StringRes
import midanix.ridemeter.R

/**
 * Groups steps into broad categories. The when has no else branch, so a constant added to
 * OnboardingStep fails to compile until it is placed in a group here.
 */
val OnboardingStep.stepType: OnboardingStepType
    get() = when (this) {
        OnboardingStep.WELCOME -> OnboardingStepType.INITIAL
        // The two phone steps sit in the QUIZ category with the eight questionnaire steps, so any
        // branch on QUIZ treats phone entry and verification the same way as the questions.
        OnboardingStep.QUIZ_DRIVING_SETUP,
        OnboardingStep.QUIZ_RIDES_PER_WEEK,
        OnboardingStep.QUIZ_RIDER_SOURCE,
        OnboardingStep.QUIZ_WEEKLY_EARNINGS,
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES,
        OnboardingStep.QUIZ_TRIP_TYPE,
        OnboardingStep.QUIZ_PAYMENT_METHOD,
        OnboardingStep.QUIZ_VEHICLE_TYPE,
        OnboardingStep.PHONE_NUMBER_INPUT,
        OnboardingStep.PHONE_VERIFICATION -> OnboardingStepType.QUIZ

        // All seven VALUE_PROP_ steps map to VALUE_PROP, from the realistic earnings screen
        // through the custom plan results.
        OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS,
        OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON,
        OnboardingStep.VALUE_PROP_THANK_YOU,
        OnboardingStep.VALUE_PROP_RATING_REQUEST,
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION,
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING,
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> OnboardingStepType.VALUE_PROP

        // Permission and paywall each form a category of exactly one step.
        OnboardingStep.PERMISSION_NOTIFICATIONS -> OnboardingStepType.PERMISSION
        OnboardingStep.PAYWALL -> OnboardingStepType.PAYWALL
    }

/**
 * Title string resource for each step. Like stepType, this when is exhaustive, so every step has a
 * non-null title and a new step must be given one before the code compiles.
 */
@get:StringRes
val OnboardingStep.mainPromptStringRes: Int
    get() = when (this) {
        OnboardingStep.WELCOME -> R.string.onboarding_welcome_title
        OnboardingStep.QUIZ_DRIVING_SETUP -> R.string.onboarding_quiz_driving_setup_title
        OnboardingStep.QUIZ_RIDES_PER_WEEK -> R.string.onboarding_quiz_rides_per_week_title
        OnboardingStep.QUIZ_RIDER_SOURCE -> R.string.onboarding_quiz_rider_source_title
        OnboardingStep.QUIZ_WEEKLY_EARNINGS -> R.string.onboarding_quiz_weekly_earnings_title
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES -> R.string.onboarding_quiz_business_challenges_title
        OnboardingStep.QUIZ_TRIP_TYPE -> R.string.onboarding_quiz_trip_type_title
        OnboardingStep.QUIZ_PAYMENT_METHOD -> R.string.onboarding_quiz_payment_method_title
        OnboardingStep.QUIZ_VEHICLE_TYPE -> R.string.onboarding_quiz_vehicle_type_title
        OnboardingStep.PHONE_NUMBER_INPUT -> R.string.onboarding_phone_number_input_title
        OnboardingStep.PHONE_VERIFICATION -> R.string.onboarding_phone_verification_title
        OnboardingStep.PERMISSION_NOTIFICATIONS -> R.string.onboarding_permission_notifications_title
        OnboardingStep.PAYWALL -> R.string.onboarding_paywall_title
        OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS -> R.string.onboarding_value_prop_realistic_earnings_title
        OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON -> R.string.onboarding_value_prop_commission_comparison_title
        OnboardingStep.VALUE_PROP_THANK_YOU -> R.string.onboarding_value_prop_thank_you_title
        OnboardingStep.VALUE_PROP_RATING_REQUEST -> R.string.onboarding_value_prop_rating_request_title
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION -> R.string.onboarding_value_prop_custom_plan_generation_title
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING -> R.string.onboarding_value_prop_custom_plan_loading_title
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> R.string.onboarding_value_prop_custom_plan_results_title
    }

/**
 * Optional subtitle resource. Unlike the title getter, this when ends in else -> null. A step
 * missing from the list, which is only PERMISSION_NOTIFICATIONS today, gets no description, and a
 * new step also compiles without one.
 */
@get:StringRes
val OnboardingStep.descriptionStringRes: Int?
    get() = when (this) {
        OnboardingStep.WELCOME -> R.string.onboarding_welcome_subtitle
        // Seven of the eight questionnaire steps have no description, so callers must handle null
        // even on quiz screens. QUIZ_VEHICLE_TYPE is the only question that has one.
        OnboardingStep.QUIZ_DRIVING_SETUP,
        OnboardingStep.QUIZ_RIDES_PER_WEEK,
        OnboardingStep.QUIZ_RIDER_SOURCE,
        OnboardingStep.QUIZ_WEEKLY_EARNINGS,
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES,
        OnboardingStep.QUIZ_TRIP_TYPE,
        OnboardingStep.QUIZ_PAYMENT_METHOD -> null
        OnboardingStep.QUIZ_VEHICLE_TYPE -> R.string.onboarding_quiz_vehicle_type_description
        OnboardingStep.PHONE_NUMBER_INPUT -> R.string.onboarding_phone_number_input_description
        OnboardingStep.PHONE_VERIFICATION -> R.string.onboarding_phone_verification_description
        OnboardingStep.PAYWALL -> R.string.onboarding_paywall_description
        OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS -> R.string.onboarding_value_prop_realistic_earnings_description
        OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON -> R.string.onboarding_value_prop_commission_comparison_description
        OnboardingStep.VALUE_PROP_THANK_YOU -> R.string.onboarding_value_prop_thank_you_description
        OnboardingStep.VALUE_PROP_RATING_REQUEST -> R.string.onboarding_value_prop_rating_request_description
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION -> R.string.onboarding_value_prop_custom_plan_generation_description
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING -> R.string.onboarding_value_prop_custom_plan_loading_description
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> R.string.onboarding_value_prop_custom_plan_results_description
        else -> null
    }

/**
 * Tells how a step collects its answer. Checked case by case, every step whose stepType is QUIZ
 * gets a non-null value, and every other step falls to else and gets null. A non-null result
 * therefore marks an input screen.
 */
val OnboardingStep.quizInputType: QuizInputType?
    get() = when (this) {
        OnboardingStep.QUIZ_DRIVING_SETUP,
        OnboardingStep.QUIZ_RIDES_PER_WEEK,
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES,
        OnboardingStep.QUIZ_TRIP_TYPE -> QuizInputType.SELECT_ONE

        // Steps that allow more than one answer to be chosen; only these two return
        // SELECT_MULTIPLE.
        OnboardingStep.QUIZ_RIDER_SOURCE,
        OnboardingStep.QUIZ_PAYMENT_METHOD -> QuizInputType.SELECT_MULTIPLE

        // Free-text steps. They have no branch in enhancedQuizOptions, so their option list is
        // empty.
        OnboardingStep.QUIZ_WEEKLY_EARNINGS,
        OnboardingStep.PHONE_NUMBER_INPUT,
        OnboardingStep.PHONE_VERIFICATION -> QuizInputType.TEXT

        // Listed apart from the other single-choice steps, but it yields the same SELECT_ONE kind.
        OnboardingStep.QUIZ_VEHICLE_TYPE -> QuizInputType.SELECT_ONE

        else -> null
    }

/**
 * Choices for each of the seven select-type steps, in display order. Every other step, including
 * the three TEXT steps, gets an empty list from else. Each option pairs an icon and a title
 * resource with a string value. Some options also give a subtitle resource, while the rest leave
 * it at QuizOption's default. Because the getter has no backing field, each read allocates a new
 * list, so two reads never return the same list instance.
 */
val OnboardingStep.enhancedQuizOptions: List<QuizOption>
    get() = when (this) {
        // Three single-choice roles. The value string identifies the choice separately from its
        // display text, so a title can be reworded without changing the value.
        OnboardingStep.QUIZ_DRIVING_SETUP -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_manager,
                titleResId = R.string.onboarding_quiz_fleet_manager,
                value = "fleet_manager"
            ),
            QuizOption(
                iconResId = R.drawable.ic_group,
                titleResId = R.string.onboarding_quiz_fleet_driver,
                value = "fleet_driver"
            ),
            QuizOption(
                iconResId = R.drawable.ic_person_celebrate,
                titleResId = R.string.onboarding_quiz_independent,
                value = "independent"
            )
        )

        // Four rides-per-week bands, with cup icons going from empty to full. The values name the
        // bands, for example "1_30" for the second option and "60_plus" for the top one.
        OnboardingStep.QUIZ_RIDES_PER_WEEK -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_cup_empty,
                titleResId = R.string.onboarding_quiz_rides_new,
                subtitleResId = R.string.onboarding_quiz_rides_new_desc,
                value = "new"
            ),
            QuizOption(
                iconResId = R.drawable.ic_cup_low,
                titleResId = R.string.onboarding_quiz_rides_1_30,
                subtitleResId = R.string.onboarding_quiz_rides_1_30_desc,
                value = "1_30"
            ),
            QuizOption(
                iconResId = R.drawable.ic_cup_medium,
                titleResId = R.string.onboarding_quiz_rides_31_60,
                subtitleResId = R.string.onboarding_quiz_rides_31_60_desc,
                value = "31_60"
            ),
            QuizOption(
                iconResId = R.drawable.ic_cup_full,
                titleResId = R.string.onboarding_quiz_rides_60_plus,
                subtitleResId = R.string.onboarding_quiz_rides_60_plus_desc,
                value = "60_plus"
            )
        )

        // Multi-select list of five rider sources. Values need not echo resource names: the street
        // pickup title has the value "street_hail".
        OnboardingStep.QUIZ_RIDER_SOURCE -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_driving_apps,
                titleResId = R.string.onboarding_quiz_rideshare_apps,
                subtitleResId = R.string.onboarding_quiz_rideshare_apps_desc,
                value = "rideshare_apps"
            ),
            QuizOption(
                iconResId = R.drawable.ic_megaphone,
                titleResId = R.string.onboarding_quiz_central_dispatch,
                subtitleResId = R.string.onboarding_quiz_central_dispatch_desc,
                value = "central_dispatch"
            ),
            QuizOption(
                iconResId = R.drawable.ic_stadium,
                titleResId = R.string.onboarding_quiz_venues,
                subtitleResId = R.string.onboarding_quiz_venues_desc,
                value = "venues"
            ),
            QuizOption(
                iconResId = R.drawable.ic_taxi_hail,
                titleResId = R.string.onboarding_quiz_street_pickup,
                subtitleResId = R.string.onboarding_quiz_street_pickup_desc,
                value = "street_hail"
            ),
            QuizOption(
                iconResId = R.drawable.ic_client_list,
                titleResId = R.string.onboarding_quiz_private_clients,
                subtitleResId = R.string.onboarding_quiz_private_clients_desc,
                value = "private_clients"
            )
        )

        // Four single-choice challenges, with titles only and no subtitles.
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_pie_40,
                titleResId = R.string.onboarding_quiz_finding_riders,
                value = "finding_riders"
            ),
            QuizOption(
                iconResId = R.drawable.ic_calendar,
                titleResId = R.string.onboarding_quiz_scheduling,
                value = "scheduling"
            ),
            QuizOption(
                iconResId = R.drawable.ic_route,
                titleResId = R.string.onboarding_quiz_logistics,
                value = "logistics"
            ),
            QuizOption(
                iconResId = R.drawable.ic_clipboard_check,
                titleResId = R.string.onboarding_quiz_payments,
                value = "payments"
            )
        )

        // Three single-choice trip patterns, each with a subtitle.
        OnboardingStep.QUIZ_TRIP_TYPE -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_phone_call_incoming,
                titleResId = R.string.onboarding_quiz_on_demand,
                subtitleResId = R.string.onboarding_quiz_on_demand_desc,
                value = "on_demand"
            ),
            QuizOption(
                iconResId = R.drawable.ic_calendar_check,
                titleResId = R.string.onboarding_quiz_pre_scheduled,
                subtitleResId = R.string.onboarding_quiz_pre_scheduled_desc,
                value = "pre_scheduled"
            ),
            QuizOption(
                iconResId = R.drawable.ic_repeat,
                titleResId = R.string.onboarding_quiz_recurring,
                subtitleResId = R.string.onboarding_quiz_recurring_desc,
                value = "recurring"
            )
        )

        // The largest list, with six multi-select options. The first four carry subtitles; the
        // last two, bank transfer and fleet payroll, do not.
        OnboardingStep.QUIZ_PAYMENT_METHOD -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_piggy_bank,
                titleResId = R.string.onboarding_quiz_app_payout,
                subtitleResId = R.string.onboarding_quiz_app_payout_desc,
                value = "app_payout"
            ),
            QuizOption(
                iconResId = R.drawable.ic_paper_money,
                titleResId = R.string.onboarding_quiz_cash,
                subtitleResId = R.string.onboarding_quiz_cash_desc,
                value = "cash"
            ),
            QuizOption(
                iconResId = R.drawable.ic_send_money,
                titleResId = R.string.onboarding_quiz_p2p_apps,
                subtitleResId = R.string.onboarding_quiz_p2p_apps_desc,
                value = "p2p_apps"
            ),
            QuizOption(
                iconResId = R.drawable.ic_contantless,
                titleResId = R.string.onboarding_quiz_card_reader,
                subtitleResId = R.string.onboarding_quiz_card_reader_desc,
                value = "card_reader"
            ),
            QuizOption(
                iconResId = R.drawable.ic_bank,
                titleResId = R.string.onboarding_quiz_bank_transfer,
                value = "bank_transfer"
            ),
            QuizOption(
                iconResId = R.drawable.ic_corporate_building,
                titleResId = R.string.onboarding_quiz_fleet_payroll,
                value = "fleet_payroll"
            )
        )

        // Five vehicle classes. Black car and black SUV share the same icon, so only their titles
        // and values tell them apart.
        OnboardingStep.QUIZ_VEHICLE_TYPE -> listOf(
            QuizOption(
                iconResId = R.drawable.ic_car,
                titleResId = R.string.onboarding_quiz_vehicle_sedan,
                value = "sedan"
            ),
            QuizOption(
                iconResId = R.drawable.ic_suv,
                titleResId = R.string.onboarding_quiz_vehicle_suv,
                value = "suv"
            ),
            QuizOption(
                iconResId = R.drawable.ic_man_in_suit,
                titleResId = R.string.onboarding_quiz_vehicle_black_car,
                value = "black_car"
            ),
            QuizOption(
                iconResId = R.drawable.ic_man_in_suit,
                titleResId = R.string.onboarding_quiz_vehicle_black_suv,
                value = "black_suv"
            ),
            QuizOption(
                iconResId = R.drawable.ic_ellipses_horizontal,
                titleResId = R.string.onboarding_quiz_vehicle_other,
                value = "other"
            )
        )

        else -> emptyList()
    }

/**
 * Event name for viewing a step. It is declared nullable, yet the when is exhaustive and every
 * branch returns a literal, so no step yields null. It is not part of OnboardingStepConfig and
 * must be read on its own.
 */
val OnboardingStep.analyticsEventName: String?
    get() = when (this) {
        // The first step reports a start event instead of following the "_viewed" pattern used by
        // every other step.
        OnboardingStep.WELCOME -> "onboarding_started"
        OnboardingStep.QUIZ_DRIVING_SETUP -> "onboarding_quiz_driving_setup_viewed"
        OnboardingStep.QUIZ_RIDES_PER_WEEK -> "onboarding_quiz_rides_per_week_viewed"
        OnboardingStep.QUIZ_RIDER_SOURCE -> "onboarding_quiz_rider_source_viewed"
        OnboardingStep.QUIZ_WEEKLY_EARNINGS -> "onboarding_quiz_weekly_earnings_viewed"
        OnboardingStep.QUIZ_BUSINESS_CHALLENGES -> "onboarding_quiz_business_challenges_viewed"
        OnboardingStep.QUIZ_TRIP_TYPE -> "onboarding_quiz_trip_type_viewed"
        OnboardingStep.QUIZ_PAYMENT_METHOD -> "onboarding_quiz_payment_method_viewed"
        OnboardingStep.QUIZ_VEHICLE_TYPE -> "onboarding_quiz_vehicle_type_viewed"
        OnboardingStep.PHONE_NUMBER_INPUT -> "onboarding_phone_number_input_viewed"
        OnboardingStep.PHONE_VERIFICATION -> "onboarding_phone_verification_viewed"
        // The word order here differs from the enum name: notification_permission versus
        // PERMISSION_NOTIFICATIONS. The event name therefore cannot be built mechanically from the
        // constant.
        OnboardingStep.PERMISSION_NOTIFICATIONS -> "onboarding_notification_permission_viewed"
        OnboardingStep.PAYWALL -> "onboarding_paywall_viewed"
        // Value-prop event names drop the value_prop segment that the enum names and string
        // resources carry.
        OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS -> "onboarding_realistic_earnings_viewed"
        OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON -> "onboarding_commission_comparison_viewed"
        OnboardingStep.VALUE_PROP_THANK_YOU -> "onboarding_thank_you_viewed"
        OnboardingStep.VALUE_PROP_RATING_REQUEST -> "onboarding_rating_request_viewed"
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION -> "onboarding_custom_plan_generation_viewed"
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING -> "onboarding_custom_plan_loading_viewed"
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> "onboarding_custom_plan_results_viewed"
    }

/**
 * Each read runs all five getters above and allocates a new OnboardingStepConfig along with a new
 * option list.
 */
val OnboardingStep.config: OnboardingStepConfig
    get() = OnboardingStepConfig(
        stepType = this.stepType,
        mainPromptStringRes = this.mainPromptStringRes,
        descriptionStringRes = this.descriptionStringRes,
        quizInputType = this.quizInputType,
        enhancedQuizOptions = this.enhancedQuizOptions
    )

/**
 * Function form of config, for callers that take a step as an argument or need a function
 * reference.
 */
fun getStepConfig(step: OnboardingStep): OnboardingStepConfig = step.config
