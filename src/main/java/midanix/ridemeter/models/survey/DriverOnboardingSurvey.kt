/*
 * Holds the driver onboarding survey as a fixed list of eight questions, with helpers that order
 * and check answers against it. The list is built once when the object first loads. Two maps keyed
 * by question key are derived from it right after, and the helpers read only those maps. Question
 * order comes from each question's orderIndex, while sorting and filtering of values use the
 * position and value of a select question's options. Unknown question keys never throw: their
 * questions sort last and their values pass through untouched.
 */
package midanix.ridemeter.models.survey

// Built-in driver onboarding survey definition.
object DriverOnboardingSurvey {
    /**
     * Listed in ascending orderIndex, stepping by ten from 10 to 90 with 70 absent. All eight
     * entries share one surveyId and each key appears once, so the maps below lose no entries.
     * Option values, not labels, are what sortValues and filterValidValues match against.
     */
    val questions = listOf(
        SurveyQuestion(
            id = "14a19ce9-a91c-48ed-a047-13e65c6a2e1b",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 10,
            key = "driving_setup",
            question = "What best describes your current driving setup?",
            type = SurveyQuestionType.SINGLE_SELECT,
            required = true,
            options = listOf(
                SurveyOption("I manage a fleet of drivers", "fleet_manager"),
                SurveyOption("I drive as part of a fleet or dispatch service", "fleet_driver"),
                SurveyOption("I drive independently / self-employed", "independent")
            )
        ),
        SurveyQuestion(
            id = "db2d3b65-e448-4aa6-bbfa-bc79183caa81",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 20,
            key = "rides_per_week",
            question = "On average, how many rides do you complete per week?",
            type = SurveyQuestionType.SINGLE_SELECT,
            required = true,
            options = listOf(
                SurveyOption("0 (new driver)", "new"),
                SurveyOption("1–30 rides per week (part-time)", "1_30"),
                SurveyOption("31–60 rides per week (mostly full-time)", "31_60"),
                SurveyOption("60+ rides per week (full-time professional driver)", "60_plus")
            )
        ),
        SurveyQuestion(
            id = "a22d79f6-cbc3-401e-bada-4d4a99e4bb81",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 30,
            key = "rider_sources",
            question = "How do you usually find your riders?",
            type = SurveyQuestionType.MULTI_SELECT,
            required = true,
            options = listOf(
                SurveyOption("Through rideshare apps (e.g., Uber, Lyft, Bolt, DiDi, etc.)", "rideshare_apps"),
                SurveyOption("From central dispatch or fleet assignments", "central_dispatch"),
                SurveyOption("Waiting at airports, train stations, or major venues", "venues"),
                SurveyOption("Soliciting or picking up people directly on the street", "street_hail"),
                SurveyOption("From my own private or regular clients", "private_clients")
            )
        ),
        SurveyQuestion(
            id = "10eb6287-fba0-41ac-8d6b-e4e21b569e41",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 40,
            key = "earnings_goal_per_week",
            question = "How much do you want to earn per week?",
            type = SurveyQuestionType.NUMBER,
            required = false,
            validation = SurveyValidation(min = 0.0)
        ),
        SurveyQuestion(
            id = "ed44f9dd-209d-47d6-8657-b86e4b94af05",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 50,
            key = "hardest_part",
            question = "What's been the hardest part of running your driving business lately?",
            type = SurveyQuestionType.SINGLE_SELECT,
            required = false,
            options = listOf(
                SurveyOption("Finding enough riders or consistent trips", "finding_riders"),
                SurveyOption("Scheduling or managing bookings", "scheduling"),
                SurveyOption("Managing logistics or routing", "logistics"),
                SurveyOption("Collecting and tracking payments", "payments")
            )
        ),
        SurveyQuestion(
            id = "fcd7b5ec-72d4-443c-9ca2-6a3029c30b37",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 60,
            key = "trip_mix",
            question = "How do you get most of your trips?",
            type = SurveyQuestionType.SINGLE_SELECT,
            required = false,
            options = listOf(
                SurveyOption("On-demand (when riders request a trip)", "on_demand"),
                SurveyOption("Pre-scheduled (booked in advance)", "pre_scheduled"),
                SurveyOption("Regular recurring trips (same riders or contracts)", "recurring")
            )
        ),
        SurveyQuestion(
            id = "fd389e81-dd8c-4059-a189-3a1bd259b064",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 80,
            key = "payment_methods",
            question = "How do you currently accept payments from riders?",
            type = SurveyQuestionType.MULTI_SELECT,
            required = false,
            options = listOf(
                SurveyOption("Automatically through rideshare apps (e.g., Uber/Lyft payout)", "app_payout"),
                SurveyOption("Cash directly from passengers", "cash"),
                SurveyOption("Mobile payment apps (e.g., Venmo, Cash App, PayPal, Zelle)", "p2p_apps"),
                SurveyOption("Card reader or POS device (e.g., Square, Stripe Terminal)", "card_reader"),
                SurveyOption("Bank transfer or invoice", "bank_transfer"),
                SurveyOption("Through fleet or company payroll", "fleet_payroll")
            )
        ),
        SurveyQuestion(
            id = "78f829ca-ba6b-447e-b774-c8998fb99c34",
            surveyId = "43fc924e-e30d-4ca4-8fc4-4b3708e6c82d",
            orderIndex = 90,
            key = "vehicle_description",
            question = "What type of vehicle do you have?",
            type = SurveyQuestionType.TEXT,
            required = false,
            validation = SurveyValidation(maxLength = 120, minLength = 2)
        )
    )

    /**
     * Private map from key to orderIndex; associate keeps the last pair when keys repeat, so a
     * duplicate key added to the list would silently override the earlier order.
     */
    private val questionOrderIndex: Map<String, Int> = questions.associate { it.key to it.orderIndex }
    /**
     * Public lookup used by both value helpers; like the map above, it is fixed at initialization
     * and mirrors the list exactly.
     */
    val questionByKey: Map<String, SurveyQuestion> = questions.associateBy { it.key }

    /**
     * Missing keys get Int.MAX_VALUE so they sort after every known question: "trip_mix" gives 60,
     * while an unknown key gives 2147483647.
     */
    fun getQuestionOrder(questionKey: String): Int = questionOrderIndex[questionKey] ?: Int.MAX_VALUE

    // Orders values by their option position; unknown values go last.
    fun sortValues(questionKey: String, values: Collection<String>): List<String> {
        // Maps each option value to its list position, e.g. for rides_per_week "new"→0 up to
        // "60_plus"→3. An unknown key, or a question without options, returns the input as a list
        // in its original order.
        val optionOrder = questionByKey[questionKey]?.options?.mapIndexed { index, option -> option.value to index }?.toMap()
            ?: return values.toList()
        // sortedBy is stable, so values that share a rank keep their input order: ["60_plus",
        // "bogus", "new"] becomes ["new", "60_plus", "bogus"].
        return values.sortedBy { optionOrder[it] ?: Int.MAX_VALUE }
    }

    /**
     * Keeps only values that match one of the question's options, preserving input order and
     * duplicates: payment_methods with ["cash", "crypto", "cash"] gives ["cash", "cash"]. An
     * unknown key, or a question without options, returns every value unchanged.
     */
    fun filterValidValues(questionKey: String, values: Collection<String>): List<String> {
        // Converted to a set so that each membership check below is a hash lookup rather than a
        // list scan.
        val allowed = questionByKey[questionKey]?.options?.map { it.value }?.toSet()
            ?: return values.toList()
        return values.filter { it in allowed }
    }

    /**
     * Compile-time constants that identify this survey by key and version; they are separate from
     * the surveyId carried by each question.
     */
    const val DEFAULT_SURVEY_KEY = "onboarding_drivers"
    const val DEFAULT_SURVEY_VERSION = 1
}
