/*
 * Orders survey answer submissions by the position DriverOnboardingSurvey gives each one's
 * question key, so answers line up in question order.
 */
package midanix.ridemeter.screens.onboarding

import kotlin.comparisons.compareValues

import midanix.ridemeter.models.survey.DriverOnboardingSurvey
import midanix.ridemeter.models.survey.SurveyAnswerSubmission

/**
 * Comparator to order survey answer submissions by question order.
 */
private class SurveyAnswerOrderComparator : Comparator<SurveyAnswerSubmission> {
    override fun compare(a: SurveyAnswerSubmission, b: SurveyAnswerSubmission): Int {
        // Submissions whose keys share an order compare equal, so a stable sort keeps their input
        // order.
        return compareValues(
            DriverOnboardingSurvey.getQuestionOrder(a.questionKey),
            DriverOnboardingSurvey.getQuestionOrder(b.questionKey)
        )
    }
}
