/*
 * Represents one survey answer as a closed set of typed variants, each of which converts itself to
 * a kotlinx JSON element, so callers can serialize any answer without checking its type.
 */
package midanix.ridemeter.models.survey

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Survey answer value that can be converted to JSON.
sealed class SurveyAnswerValue {
    abstract fun toJsonElement(): JsonElement

    data class Text(val value: String) : SurveyAnswerValue() {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
    }

    data class Number(val value: Double) : SurveyAnswerValue() {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
    }

    data class SingleSelect(val value: String) : SurveyAnswerValue() {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
    }

    data class MultiSelect(val values: List<String>) : SurveyAnswerValue() {
        /**
         * Each string becomes its own primitive, keeping list order and duplicates; an empty list
         * gives [].
         */
        override fun toJsonElement(): JsonElement = JsonArray(values.map(::JsonPrimitive))
    }
}
