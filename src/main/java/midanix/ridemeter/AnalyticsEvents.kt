package midanix.ridemeter

/**
 * Analytics names used by ComposeActivity's graphs. Screens holds the screen names sent with each
 * screen view; they match the names the graph's destinations log.
 */
object AnalyticsEvents {
    object Screens {
        const val MAP = "StartRide"
        const val RIDING = "RidingFragment"
        const val TRIP_REQUEST_ADDRESS = "TripEstimateSearchScreen"
        const val TRIP_REQUEST_QR = "TripRequestQrCode"
        const val TRIP_RECEIPT = "TripEstimateFragment"
        const val ADD_FEE = "AddFeesToFareScreen"
        const val FARE_DETAILS = "FareDetailsFragment"
        const val SET_UP_METER = "SetUpMeterScreen"
        /** Screens that have no name of their own yet. */
        const val UNASSIGNED = "Unassigned"
        const val SIGN_IN = "SignInScreen"
        const val NAVIGATION_SETTINGS = "NavigationSettingsScreen"
        const val SET_CUSTOM_FARE = "EditCustomFareFragment"
        const val MANAGE_FEES = "ManageFeesScreen"
        const val MANAGE_SUBSCRIPTION = "ManageSubscriptionScreen"
        const val FLEET_SCREEN = "FleetScreen"
        const val DISPATCH_IN_APP = "IncomingDispatchScreen"
    }
}
