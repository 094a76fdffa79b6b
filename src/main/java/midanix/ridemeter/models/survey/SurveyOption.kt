package midanix.ridemeter.models.survey

// Selectable option for single/multi-select questions.
data class SurveyOption(
    val label: String,
    val value: String
)
