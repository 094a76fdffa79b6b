/*
 * Turns a stored place back into a navigation Waypoint or a TripLocation; the Waypoint is built
 * from the place id unless that id is null or blank, and from the coordinate otherwise.
 */
package midanix.ridemeter.models

import com.google.android.libraries.navigation.Waypoint

fun PlaceHistoryItem.toWaypoint(): Waypoint {
  val placeID = placeID
  if (placeID.isNullOrBlank()) {
    return Waypoint.builder().setLatLng(coordinate.latitude, coordinate.longitude).build()
  }

  return Waypoint.builder().setPlaceIdString(placeID).build()
}

fun PlaceHistoryItem.toTripLocation(): TripLocation {
  return TripLocation(
    name = name,
    place_id = placeID,
    address = formattedAddress,
    lat_lng = coordinate,
  )
}
