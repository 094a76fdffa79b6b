package midanix.ridemeter.repository

import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.survey.DriverOnboardingSurvey
import midanix.ridemeter.models.survey.SurveyAnswerSubmission

/**
 * Stores survey answers as one response row of the Supabase table survey_responses, keyed by the
 * survey key and version that Remote Config names. The row id is the response id the fare
 * generation endpoint takes.
 */
class SurveyRepository(private val supabaseRepository: SupabaseRealtimeRepository) {

    data class SurveySubmissionResponse(val responseId: String)

    /**
     * Answers go out in question order, each under its question key. The call fails without a
     * request when there is nothing to send.
     */
    suspend fun submitSurvey(
        surveyKey: String,
        surveyVersion: Int,
        userId: String,
        answers: List<SurveyAnswerSubmission>,
        metadata: JsonObject,
    ): Result<SurveySubmissionResponse> = runCatching {
        require(answers.isNotEmpty()) { "No survey answers to submit" }
        val row = JsonObject(
            mapOf(
                "survey_key" to JsonPrimitive(surveyKey),
                "survey_version" to JsonPrimitive(surveyVersion),
                "user_id" to JsonPrimitive(userId),
                "answers" to JsonObject(
                    answers.sortedBy { DriverOnboardingSurvey.getQuestionOrder(it.questionKey) }
                        .associate { it.questionKey to it.answer.toJsonElement() },
                ),
                "metadata" to metadata,
            ),
        )
        val inserted = supabaseRepository.supabase.from(SURVEY_RESPONSES_TABLE)
            .insert(row) { select() }
            .decodeSingle<JsonObject>()
        val responseId = inserted["id"]?.jsonPrimitive?.content
            ?: throw IllegalStateException("Survey response has no id")
        SentryLogger.d("survey_submitted key=$surveyKey version=$surveyVersion")
        SurveySubmissionResponse(responseId)
    }

    companion object {
        private const val SURVEY_RESPONSES_TABLE = "survey_responses"

        @Volatile
        private var instance: SurveyRepository? = null

        fun getInstance(): SurveyRepository =
            instance ?: synchronized(this) {
                instance ?: SurveyRepository(SupabaseRealtimeRepository.getInstance()).also { instance = it }
            }
    }
}
