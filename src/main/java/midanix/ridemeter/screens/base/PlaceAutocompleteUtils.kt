/*
 * Opens and resolves Place Autocomplete. `buildPlaceAutocompleteIntent` makes the intent that
 * starts the widget, optionally biased toward a map region. `fetchPlaceFromAutocompleteIntent`
 * turns the widget's result intent into a `Place`, reusing the widget's session token. Both go
 * through `awaitFetchPlace`, which wraps the client's task-based `fetchPlace` so callers can
 * suspend on it.
 */
package midanix.ridemeter.screens.base

import android.content.Context
import android.content.Intent

import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.PlaceAutocomplete

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Build an intent for Place Autocomplete.
 */
internal fun buildPlaceAutocompleteIntent(
    context: Context,
    locationBounds: LatLngBounds?,
): Intent {
    val intentBuilder = PlaceAutocomplete.IntentBuilder()

    // With null bounds, no location bias is set.
    locationBounds?.let { bounds ->
        // Bias results towards the given bounds
        intentBuilder.setLocationBias(
            RectangularBounds.newInstance(
                bounds.southwest,
                bounds.northeast,
            ),
        )
    }

    return intentBuilder.build(context)
}

/**
 * Extract a Place from PlaceAutocomplete result intent.
 */
internal suspend fun fetchPlaceFromAutocompleteIntent(
    context: Context,
    intent: Intent,
    placeFields: List<Place.Field>,
): Place? {
    // Reuse the session token passed back by the Place Autocomplete widget.
    val prediction =
        checkNotNull(PlaceAutocomplete.getPredictionFromIntent(intent))
    val sessionToken =
        PlaceAutocomplete.getSessionTokenFromIntent(intent)
    // A new client is created on every call, and creating it requires `Places` to have been
    // initialized first.
    val placesClient = Places.createClient(context)
    // This call suspends until the request completes, and a failed fetch surfaces here as the
    // thrown exception.
    val fetchResponse =
        placesClient.awaitFetchPlace(
            placeId = prediction.placeId,
            fields = placeFields,
        ) { request ->
            request.setSessionToken(sessionToken)
        }
    return fetchResponse.place
}

/**
 * The builder lambda lets callers add options, such as a session token, before the request is
 * built.
 */
suspend fun PlacesClient.awaitFetchPlace(
    placeId: String,
    fields: List<Place.Field>,
    builder: (FetchPlaceRequest.Builder) -> Unit,
): FetchPlaceResponse =
    suspendCancellableCoroutine { continuation ->
        val request = FetchPlaceRequest.builder(placeId, fields)
        builder(request)
        // Each listener checks `isActive`, so a result that arrives after cancellation is dropped
        // instead of resuming a finished continuation. Cancelling the coroutine does not stop the
        // request itself.
        fetchPlace(request.build())
            .addOnSuccessListener { response ->
                if (continuation.isActive) continuation.resume(response)
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
    }
