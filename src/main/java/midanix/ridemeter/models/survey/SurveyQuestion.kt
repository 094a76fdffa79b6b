/*
 * Holds one survey question linked by surveyId; options default to an empty list and validation to
 * null.
 */
package midanix.ridemeter.models.survey

data class SurveyQuestion(
    val id: String,
    val surveyId: String,
    val orderIndex: Int,
    val key: String,
    val question: String,
    val type: SurveyQuestionType,
    val required: Boolean,
    val options: List<SurveyOption> = emptyList(),
    val validation: SurveyValidation? = null,
)
