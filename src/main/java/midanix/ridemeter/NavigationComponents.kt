/*
 * Builds lookup maps from Kotlin reflection types to custom NavType converters, and picks an icon
 * for each tab. The maps are keyed by exact KType, so a nullable and a non-null form of the same
 * class are separate keys. Each form needs its own entry to find a converter. Three maps cover
 * different sets of argument types.
 */
package midanix.ridemeter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.full.createType
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.Trip

/**
 * Location has two entries, one nullable and one non-null, and both use LocationNavType. Non-null
 * Dispatch is absent here and appears only in typeMapForNav.
 */
val typeMap = mapOf(
    ApiService.Place::class.createType() to PlaceNavType(),
    ApiService.RouteData::class.createType(nullable = true) to RouteNavType(),
    ApiService.DispatchResponseBody::class.createType() to DispatchResponseBodyNavType(),
    Dispatch::class.createType(nullable = true) to DispatchNullableNavType(),
    Fare::class.createType() to FareNavType(),
    FeeLineItem::class.createType(nullable = true) to FeeLineItemNavType(),
    Location::class.createType() to LocationNavType(),
    Location::class.createType(nullable = true) to LocationNavType(),
    Trip::class.createType() to TripNavType(),
    PlaceHistoryItem::class.createType() to PlaceHistoryItemNavType(),
    PlaceHistoryItemList::class.createType() to PlaceHistoryItemListType(),
    ApiService.StripeFinancialInfoResponse::class.createType() to StripeFinancialInfoResponseNavType(),
)
/**
 * Unlike typeMap, this map pairs non-null Dispatch with DispatchNavType and nullable Dispatch with
 * DispatchNullableNavType.
 */
val typeMapForNav = mapOf(
    Dispatch::class.createType() to DispatchNavType(),
    Dispatch::class.createType(nullable = true) to DispatchNullableNavType()
)
/**
 * A smaller map limited to Fare and nullable Location.
 */
internal val tripEstimateSearchScreenRouteTypeMap = mapOf(
    Fare::class.createType() to FareNavType(),
    Location::class.createType(nullable = true) to LocationNavType()
)
/**
 * The when has no else branch, so the compiler forces every Tab case to be given an icon here.
 */
fun Tab.icon(): ImageVector = when (this) {
    Tab.StartRide -> Icons.Filled.DirectionsCar
    Tab.History -> Icons.Filled.History
    Tab.ScheduledRides -> Icons.Filled.CalendarMonth
    Tab.Fleet -> Icons.Filled.Groups
    Tab.Support -> Icons.Filled.Settings
}
