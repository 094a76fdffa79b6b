/*
 * Defines each navigation destination as a singleton with a route string and optional deep-link
 * URI templates, and maps an incoming deep-link URI back to its destination. getFromDeeplinkUris
 * scans a fixed list of these objects and asks matchesTemplate whether the URI fits any of a
 * screen's templates. matchesTemplate turns each template into a regex to answer that. A null URI
 * or no matching template gives null.
 */
package midanix.ridemeter.screens.base.nav

/**
 * Routes need not equal the object names, as SettingsScreen's route "Support" shows. deeplinkUris
 * defaults to empty, so a screen built without a list can never be returned by
 * getFromDeeplinkUris; here only CreateFleetScreen supplies templates.
 */
sealed class AppScreen(
    val route: String,
    val deeplinkUris: List<String> = emptyList(),
) {
    object OnboardingScreen : AppScreen("OnboardingScreenRoute")
    object SignInScreen : AppScreen("SignInScreenRoute")
    object StartRideScreen : AppScreen("StartRide")
    object RidingScreenV2 : AppScreen("RidingFragmentRoute")
    object TripEstimateScreen : AppScreen("TripEstimateFragmentRoute")
    object TripOptionsScreen : AppScreen("TripOptionsScreenRoute")
    object AddFeesScreen : AppScreen("AddFeesScreenRoute")
    object HistoryListScreen : AppScreen("HistoryListScreenRoute")
    object ProfileScreen : AppScreen("ProfileScreenRoute")
    object FinancialDetailsScreen : AppScreen("FinancialDetailsScreenRoute")
    object ExportCSVScreen : AppScreen("ExportCsvFragmentRoute")
    object SettingsScreen : AppScreen("Support")
    object ManageSubscriptionScreen : AppScreen("ManageSubscriptionScreenRoute")
    object EditCustomFareScreen : AppScreen("EditCustomFareScreenRoute")
    object FleetMapScreen : AppScreen("FleetMapScreenRoute")
    /**
     * Both templates end in {joinCode}, so a join code can arrive either as a query value or as
     * the last path segment; the placeholder's name plays no part in matching.
     */
    object CreateFleetScreen : AppScreen(
        "JoinOrCreateFleetScreenRoute",
        listOf(
            "https://www.taxi-service.example/app/join_fleet?join_code={joinCode}",
            "https://www.taxi-service.example/deep-link/fleet-join-code/{joinCode}",
        ),
    )
    object ManageFleetScreen : AppScreen("ManageFleetScreenRoute")
    object FleetNewUserExperienceScreen : AppScreen("FleetNewUserExperienceScreenRoute")
    object FleetSubscriptionWarningScreen : AppScreen("FleetSubscriptionWarningScreenRoute")
    object FleetFinancialOnboardingWarningScreen : AppScreen("FleetFinancialOnboardingWarningScreen")
    object DispatchOutboundScreen : AppScreen("DispatchOutboundScreen")
    object DispatchHistoryScreen : AppScreen("DispatchHistoryScreenRoute")
    object IncomingDispatchScreen : AppScreen("IncomingDispatchScreenRoute")
    object PickingUpScreen : AppScreen("PickingUpScreenRoute")
    object ScheduledTabScreen : AppScreen("ScheduledRides")
    object CreateScheduledRideScreen : AppScreen("CreateScheduledRideScreenRoute")
    object ComponentLibraryScreen : AppScreen("ComponentLibraryScreenRoute")

    companion object {
        // A null URI makes the predicate false for every screen, so the result is null without any
        // template being tried.
        fun getFromDeeplinkUris(deeplinkUri: String?): AppScreen? {
            // This list must name every screen; one left out is never found here. Matching is
            // against each listed template, where a {placeholder} stands for one non-empty URI
            // segment and the rest must match exactly; the first match wins.
            return listOf(
                OnboardingScreen,
                SignInScreen,
                StartRideScreen,
                RidingScreenV2,
                TripEstimateScreen,
                TripOptionsScreen,
                AddFeesScreen,
                HistoryListScreen,
                ProfileScreen,
                FinancialDetailsScreen,
                ExportCSVScreen,
                SettingsScreen,
                ManageSubscriptionScreen,
                EditCustomFareScreen,
                FleetMapScreen,
                CreateFleetScreen,
                ManageFleetScreen,
                FleetNewUserExperienceScreen,
                FleetSubscriptionWarningScreen,
                FleetFinancialOnboardingWarningScreen,
                DispatchOutboundScreen,
                DispatchHistoryScreen,
                IncomingDispatchScreen,
                PickingUpScreen,
                ScheduledTabScreen,
                CreateScheduledRideScreen,
                ComponentLibraryScreen,
            ).find { screen ->
                deeplinkUri != null && screen.deeplinkUris.any { matchesTemplate(it, deeplinkUri) }
            }
        }

        // Example: the query template splits at {joinCode} into its literal prefix and an empty
        // tail, giving escaped prefix followed by [^/?&#]+. So ...join_code=AB12 matches, while
        // ...join_code=AB12&x=1 or an empty code does not.
        private fun matchesTemplate(template: String, uri: String): Boolean {
            // Regex.escape quotes each literal piece, so dots, question marks and slashes in the
            // template match themselves instead of acting as regex syntax.
            val pattern = template.split(Regex("\\{[^}]*\\}"))
                .joinToString("[^/?&#]+") { Regex.escape(it) }
            // matches needs the whole URI to fit, so extra path segments, query parameters or a
            // fragment after the template make the match fail.
            return Regex(pattern).matches(uri)
        }
    }
}
