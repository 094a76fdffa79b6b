package midanix.ridemeter.models.survey

// Answer given for a specific survey question.
data class SurveyAnswerSubmission(
    val questionKey: String,
    val answer: SurveyAnswerValue
)
