/*
 * Holds six string values describing a weekly driving goal and today's trip and hour targets.
 */
package midanix.ridemeter.screens.onboarding.stepcontent

internal data class DrivingPlanSummary(
    val weeklyGoal: String,
    val averageTripValue: String,
    val hoursNeededThisWeek: String,
    val tripsNeededThisWeek: String,
    val todayTripsTarget: String,
    val todayHoursTarget: String,
)
