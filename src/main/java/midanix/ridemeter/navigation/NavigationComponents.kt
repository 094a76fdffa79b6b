/*
 * Maps Kotlin argument types to custom NavType converters so that type-safe navigation routes can
 * carry model objects, and picks a Material icon for each tab. Each map is handed to the
 * navigation graph where routes are declared. A key matches only the exact declared type,
 * nullability included, so the nullable and non-null forms of a type need separate entries.
 */
package midanix.ridemeter.navigation

import android.os.Parcelable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavType

import kotlin.reflect.KType
import kotlin.reflect.full.createType

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.Trip

/**
 * Location appears twice, once non-null and once nullable, and both entries share one
 * LocationNavType.
 */
val typeMap: Map<KType, NavType<out Any?>> =
    mapOf(
        Dispatch::class.createType(nullable = true) to DispatchNullableNavType(),
        Location::class.createType() to LocationNavType(),
        Fare::class.createType() to FareNavType(),
        ApiService.Place::class.createType() to PlaceNavType(),
        Location::class.createType(nullable = true) to LocationNavType(),
        Trip::class.createType() to TripNavType(),
        ApiService.RouteData::class.createType(nullable = true) to RouteNavType(),
        FeeLineItem::class.createType(nullable = true) to FeeLineItemNavType(),
        ApiService.DispatchResponseBody::class.createType() to DispatchResponseBodyNavType(),
    )

/**
 * Holds only the Dispatch converters, with the non-null and nullable types each mapped to a
 * different NavType.
 */
val typeMapForNav: Map<KType, NavType<out Dispatch?>> = mapOf(
    Dispatch::class.createType() to DispatchNavType(),
    Dispatch::class.createType(nullable = true) to DispatchNullableNavType()
)

/**
 * The value type is narrowed to NavType of Parcelable, so every type listed here, Fare and
 * Location, must be Parcelable to compile.
 */
val tripEstimateSearchScreenRouteTypeMap: Map<KType, NavType<out Parcelable?>> = mapOf(
    Fare::class.createType() to FareNavType(),
    Location::class.createType() to LocationNavType()
)

/**
 * The when has no else branch, so adding a Tab entry fails to compile until it gets an icon here.
 */
fun Tab.icon(): ImageVector {
    return when (this) {
        Tab.StartRide -> Icons.Filled.DirectionsCar
        Tab.History -> Icons.Filled.History
        Tab.Fleet -> Icons.Filled.Groups
        Tab.Support -> Icons.Filled.Settings
    }
}
