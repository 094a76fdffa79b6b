package midanix.ridemeter.common.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.net.toUri
import midanix.ridemeter.models.PlaceHistoryItem
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object MapNavigationUtil {

    fun openWaze(context: Context, destination: PlaceHistoryItem) {
        openWaze(context, destination.coordinate.latitude, destination.coordinate.longitude)
    }

    /**
     * The Waze link used here carries a single point, so only the first stop is navigated. An
     * empty list just launches the app.
     */
    fun openWaze(context: Context, waypoints: List<PlaceHistoryItem>) {
        when {
            waypoints.isEmpty() -> openWazeWithoutDestination(context)
            waypoints.size == 1 -> openWaze(context, waypoints.first())
            else -> {
                // For multiple waypoints, navigate to the first stop
                val finalDestination = waypoints.first()
                val intermediateStops = waypoints.drop(1)

                // Navigate to the first stop
                openWaze(context, finalDestination.coordinate.latitude, finalDestination.coordinate.longitude)

                // Show a toast informing about the remaining stops
                if (waypoints.size > 1) {
                    // Stops without a name are dropped, so the toast may list fewer names than
                    // there are remaining stops.
                    val stopNames = intermediateStops.mapNotNull { it.name }
                    Toast.makeText(
                        context,
                        "Navigating to first stop. Additional stops: ${stopNames.joinToString(", ")}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * This overload has no fallback, so an ActivityNotFoundException from startActivity reaches
     * the caller.
     */
    fun openGoogleMaps(context: Context, latitude: Double, longitude: Double, placeId: String?) {
        val coordinates = "$latitude,$longitude"
        // The place id is appended without encoding, unlike the values in
        // createGoogleMapsDirectionsUrl.
        val uri  = if (placeId.isNullOrEmpty()) {
            "https://www.google.com/maps/search/?api=1&query=$coordinates"
        } else {
            "https://www.google.com/maps/search/?api=1&query=$coordinates&query_place_id=$placeId"
        }
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())
        context.startActivity(intent)
    }

    fun createGoogleMapsDirectionsUrl(
        origin: PlaceHistoryItem? = null,
        destination: PlaceHistoryItem? = null,
        waypoints: List<PlaceHistoryItem> = emptyList(),
        travelMode: String? = null,
        navigate: Boolean = false
    ): String {
        val params = mutableListOf<String>()

        // Add API version parameter
        params.add("api=1")

        // Add origin if provided
        origin?.let { originItem ->
            val originParam = when {
                // A formatted address is preferred over coordinates. Coordinates 12.5,-3.1 are
                // sent as "12.5%2C-3.1".
                originItem.formattedAddress != null -> originItem.formattedAddress
                else -> "${originItem.coordinate.latitude},${originItem.coordinate.longitude}"
            }
            params.add("origin=${encode(originParam)}")

            // A place id is added whenever it is non-null, even if empty; the waypoint check below
            // also skips empty ids.
            originItem.placeID?.let { placeId ->
                params.add("origin_place_id=${encode(placeId)}")
            }
        }

        // Add destination if provided
        destination?.let { destItem ->
            val destParam = when {
                destItem.formattedAddress != null -> destItem.formattedAddress
                else -> "${destItem.coordinate.latitude},${destItem.coordinate.longitude}"
            }
            params.add("destination=${encode(destParam)}")

            destItem.placeID?.let { placeId ->
                params.add("destination_place_id=${encode(placeId)}")
            }
        }

        // Add waypoints if provided
        if (waypoints.isNotEmpty()) {
            // Each entry is encoded on its own and then joined with a raw "|". Addresses "A St"
            // and "B Rd" give "A+St|B+Rd".
            val waypointsParam = waypoints.map { waypoint ->
                when {
                    waypoint.formattedAddress != null -> waypoint.formattedAddress
                    else -> "${waypoint.coordinate.latitude},${waypoint.coordinate.longitude}"
                }
            }.joinToString("|") { encode(it) }

            params.add("waypoints=$waypointsParam")

            // Add waypoint place IDs if any waypoint has one
            if (waypoints.any { !it.placeID.isNullOrEmpty() }) {
                // Stops without an id contribute empty entries, which keeps positions aligned with
                // the waypoints. The joined string is encoded as a whole, so ids [p1, null, p3]
                // give "p1%7C%7Cp3".
                params.add("waypoint_place_ids=${encode(waypoints.joinToString("|") { it.placeID ?: "" })}")
            }
        }

        // Add travel mode if specified
        travelMode?.let { mode ->
            params.add("travelmode=$mode")
        }

        // Add navigation flag if requested
        if (navigate) {
            params.add("dir_action=navigate")
        }

        // Build the final URL
        return "https://www.google.com/maps/dir/?${params.joinToString("&")}"
    }


    /**
     * This is form encoding, so a space becomes "+" rather than "%20".
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }


    /**
     * Unlike the Waze path, every stop is kept. For [A, B, C], C becomes the destination and A|B
     * the waypoints.
     */
    fun openGoogleMaps(context: Context, waypoints: List<PlaceHistoryItem>) {
        try {
            // Construct the Google Maps URI
            val uri = when {
                waypoints.isEmpty() -> {
                    // No waypoints, just open Google Maps
                    "https://www.google.com/maps/?api=1"
                }

                // A single stop is passed as the destination only, with no origin parameter.
                waypoints.size == 1 -> {
                    // Single destination
                    createGoogleMapsDirectionsUrl(
                        destination = waypoints.first(),
                        navigate = true // Start turn-by-turn navigation
                    )
                }

                else -> {
                    // Multiple waypoints
                    createGoogleMapsDirectionsUrl(
                        destination = waypoints.last(),
                        waypoints = waypoints.dropLast(1),
                        navigate = true // Start turn-by-turn navigation
                    )
                }
            }

            Log.d("MapNavigationUtil", "navigateWithGoogleMaps: $uri")

            // Create intent to open Google Maps
            val intent = Intent(Intent.ACTION_VIEW, uri.toUri()).apply {
                // Force the intent to use Google Maps
                setPackage("com.google.android.apps.maps")
            }

            // Try to start the activity
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Google Maps is not installed, open Play Store
            try {
                // This fallback is reached only when no activity handles the package-restricted
                // intent; other exceptions are not caught. If the store link also fails, its
                // message is shown in a toast.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "market://details?id=com.google.android.apps.maps".toUri()
                    )
                ) // open play store
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Installation is checked with resolveActivity up front instead of catching the launch
     * failure, so startActivity is attempted only after a handler was found.
     */
    fun openWaze(context: Context, latitude: Double, longitude: Double) {
        val uri = "waze://?ll=$latitude,$longitude&navigate=yes"
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())

        // Check if Waze is installed
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            Log.d("MapNavigationUtil", "Successfully opened Waze with URI: $uri")
        } else {
            // Waze is not installed, open Play Store
            try {
                // If the store link cannot be opened either, the generic toast below is the final
                // fallback.
                val storeIntent = Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=com.waze".toUri()
                )
                context.startActivity(storeIntent)
                Log.d("MapNavigationUtil", "Waze not installed, opened Play Store")
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Cannot open Waze or Play Store", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun openWazeWithoutDestination(context: Context) {
        // Open Waze app without specific destination (just launch the app)
        try {
            // Try to launch Waze app directly
            val launchIntent = context.packageManager.getLaunchIntentForPackage("com.waze")
            // A missing launch intent is turned into an ActivityNotFoundException, so "not
            // installed" and "cannot start" share the single store fallback.
            if (launchIntent != null) {
                context.startActivity(launchIntent)
            } else {
                throw ActivityNotFoundException("Waze app not found")
            }
        } catch (_: ActivityNotFoundException) {
            // Waze is not installed, open Play Store
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=com.waze".toUri()
                )
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
