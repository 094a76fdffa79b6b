package midanix.ridemeter.screens.base

import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.model.Place

/**
 * Configuration data class for Places Autocomplete search.
 *
 * This class encapsulates all the configuration options needed for launching
 * a predictive search interface using the Google Places Autocomplete SDK.
 *
 * @property fields List of Place fields to request. Defaults to basic fields
 *                   (id, name, location, address, website).
 * @property locationBounds Optional geographic bounds to bias the search results
 *                         to a specific area.
 */
data class AutocompleteConfig(
    val fields: List<Place.Field> = listOf(
        Place.Field.ID,
        Place.Field.DISPLAY_NAME,
        Place.Field.LOCATION,
        Place.Field.FORMATTED_ADDRESS,
        Place.Field.WEBSITE_URI,
    ),
    val locationBounds: LatLngBounds? = null,
    private val boundsLatPadding: Double = 0.01,
    private val boundsLngPadding: Double = 0.01,
)
