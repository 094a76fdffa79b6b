/*
 * Optional answer limits; every field defaults to null unless given.
 */
package midanix.ridemeter.models.survey

data class SurveyValidation(
    val min: Double? = null,
    val maxLength: Int? = null,
    val minLength: Int? = null,
)
