/*
 * Lists the four answer kinds a SurveyQuestion's type field can take.
 */
package midanix.ridemeter.models.survey

enum class SurveyQuestionType {
    NUMBER,
    SINGLE_SELECT,
    MULTI_SELECT,
    TEXT,
}
